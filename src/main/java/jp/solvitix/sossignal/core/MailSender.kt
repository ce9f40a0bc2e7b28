package jp.solvitix.sossignal.core

import java.io.File
import java.util.Date
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import jp.solvitix.sossignal.data.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 設定の SMTP サーバーから、全員宛ての1通を写真付きで送る。 */
object MailSender {

    suspend fun send(
        settings: AppSettings,
        to: List<String>,
        subject: String,
        body: String,
        attachments: List<File>,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val props = Properties().apply {
                put("mail.smtp.host", settings.smtpHost)
                put("mail.smtp.port", settings.smtpPort.toString())
                put("mail.smtp.auth", "true")
                // サーバーが対応していれば STARTTLS で暗号化する。
                put("mail.smtp.starttls.enable", "true")
                put("mail.smtp.connectiontimeout", "20000")
                put("mail.smtp.timeout", "20000")
            }
            val session = Session.getInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication() =
                    PasswordAuthentication(settings.smtpUser, settings.smtpPassword)
            })
            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(settings.smtpUser, settings.senderName.ifBlank { null }, "UTF-8"))
                setRecipients(Message.RecipientType.TO, to.map { InternetAddress(it) }.toTypedArray())
                setSubject(subject, "UTF-8")
                sentDate = Date()
                setContent(MimeMultipart().apply {
                    addBodyPart(MimeBodyPart().apply { setText(body, "UTF-8") })
                    attachments.forEach { f ->
                        addBodyPart(MimeBodyPart().apply { attachFile(f, "image/jpeg", null) })
                    }
                })
            }
            Transport.send(message)
        }
    }
}
