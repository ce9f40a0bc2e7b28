/*
 * Holds the user's settings as one immutable value: sender name, alarm countdown, photo options,
 * SMTP credentials for sending mail, and fall detection. The defaults here match the fallbacks
 * Repository.loadSettings uses for absent keys, so a fresh install and a default-constructed
 * object agree.
 */
package jp.solvitix.sossignal.data

/**
 * アプリ全体の設定。
 */
data class AppSettings(
    val senderName: String = "",
    val countdownSec: Int = 3,
    val takePhoto: Boolean = true,
    val useFrontCamera: Boolean = false,
    // --- SMTP（Gmail などのメール送信用） ---
    val smtpUser: String = "",        // 送信元メールアドレス
    val smtpPassword: String = "",    // アプリパスワード
    val smtpHost: String = "smtp.gmail.com",
    val smtpPort: Int = 587,
    // --- 落下検知 ---
    val fallEnabled: Boolean = false,          // OFF既定
    val fallCountdownSec: Int = 60,            // 落下後の最終警告前カウントダウン（秒）
    val fallLevel: Int = DEFAULT_FALL_LEVEL,   // 落下検知の強さ段階 1～10
    val fallMessage: String = DEFAULT_FALL_MESSAGE,      // 最終警告送信メールの本文
) {
    /**
     * True only when user, password and host are all non-blank; the port is not checked.
     */
    val smtpConfigured: Boolean
        get() = smtpUser.isNotBlank() && smtpPassword.isNotBlank() && smtpHost.isNotBlank()

    companion object {
        /** 落下検知の強さ段階の範囲と既定値。 */
        const val FALL_LEVEL_MIN = 1
        const val FALL_LEVEL_MAX = 10
        const val DEFAULT_FALL_LEVEL = 7

        const val DEFAULT_FALL_MESSAGE =
            "強い衝撃（転倒・落下の可能性）を検知しましたが、本人の応答がありません。安否を確認してください。"
        /** 落下後の待機時間の選択肢（秒） */
        val FALL_COUNTDOWN_CHOICES = listOf(15, 30, 60, 120, 180)
    }
}
