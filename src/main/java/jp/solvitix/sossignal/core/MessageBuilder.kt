package jp.solvitix.sossignal.core

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.SosButton

/** SMS・メールの本文と件名、写真に焼き込む文字列を作る。 */
object MessageBuilder {

    private fun time(now: Date) = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(now)

    private fun coords(loc: Location) =
        String.format(Locale.US, "%.6f, %.6f", loc.latitude, loc.longitude)

    fun build(
        button: SosButton,
        settings: AppSettings,
        loc: Location?,
        address: String?,
        test: Boolean,
        now: Date = Date(),
    ): String = buildString {
        if (test) appendLine("［テスト］これはテスト送信です")
        appendLine("【${button.label}】")
        appendLine(button.message)
        if (settings.senderName.isNotBlank()) appendLine("送信者：${settings.senderName}")
        appendLine("日時：${time(now)}")
        if (loc != null) {
            appendLine("現在地：${coords(loc)}")
            appendLine(String.format(Locale.US, "地図：https://maps.google.com/?q=%.6f,%.6f", loc.latitude, loc.longitude))
            if (loc.hasAccuracy()) appendLine("誤差：約${loc.accuracy.toInt()}m")
            if (address != null) appendLine("住所：$address")
        } else {
            appendLine("現在地：取得できませんでした")
        }
    }.trimEnd()

    fun subject(button: SosButton, settings: AppSettings, test: Boolean): String =
        (if (test) "［テスト］" else "") + "【緊急SOS】${button.label}" +
            (if (settings.senderName.isNotBlank()) "（${settings.senderName}）" else "")

    fun stampLines(button: SosButton, loc: Location?, now: Date): List<String> = listOf(
        "SOS ${button.label}",
        time(now),
        loc?.let { coords(it) } ?: "位置不明",
    )
}
