package jp.solvitix.sossignal.data

import java.util.UUID

/**
 * 送信先の連絡先。電話番号へ SMS、メールアドレスへメールを送る。
 */
data class Contact(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String,
    val email: String,
) {
    /** 表示名。名前が空なら電話番号、それも空ならメールアドレス。 */
    fun displayName(): String = name.ifBlank { phone.ifBlank { email } }
}
