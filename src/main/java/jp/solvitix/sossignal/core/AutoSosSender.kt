/*
 * Sends an SOS without the UI: it loads the contacts, gets the location if allowed, builds one
 * body, then sends it by SMS and by mail. Each channel adds one status line to a shared list, and
 * the list becomes the summary.
 */
package jp.solvitix.sossignal.core

import android.Manifest
import android.content.Context
import jp.solvitix.sossignal.data.Repository
import jp.solvitix.sossignal.data.SosButton

/**
 * UI を経由せずに SOS を送る経路。
 *
 * SEND_SMS 権限がある場合のみ SMS を直接送信し、SMTP 設定済みであれば
 * メールも送信する。編集・プレビュー・確認ステップは経由しない。
 */
class AutoSosSender(private val context: Context) {

    /**
     * ok is true when at least one SMS or the mail succeeded; summary is the newline-joined status
     * lines.
     */
    data class Result(val ok: Boolean, val summary: String)

    suspend fun send(label: String, message: String, test: Boolean): Result {
        val repo = Repository(context)
        val settings = repo.loadSettings()
        val contacts = repo.loadContacts()
        if (contacts.isEmpty()) {
            // Returns before any location lookup when there are no contacts.
            return Result(false, "連絡先が登録されていないため送信できませんでした")
        }

        // 位置情報は権限が付与済みの場合のみ取得する。
        val helper = LocationHelper(context)
        /**
         * Waits up to 15,000 ms; without location permission loc stays null and no reverse
         * geocoding runs.
         */
        val loc = if (Perms.hasLocation(context)) helper.getLocation(15_000L) else null
        val addr = loc?.let { helper.reverseGeocode(it.latitude, it.longitude) }

        /**
         * Body and subject are both built from this one button, so SMS and mail carry the same
         * text.
         */
        val btn = SosButton("auto", label, message, 0xFFD32F2FL)
        val body = MessageBuilder.build(btn, settings, loc, addr, test)

        val lines = mutableListOf<String>()
        var anyOk = false
        /**
         * The location line always comes first in the summary.
         */
        lines += if (loc != null) "位置情報：取得済み" else "位置情報：取得できませんでした"

        // 電話番号のある連絡先のみに SMS を送る。
        val smsTargets = contacts.filter { it.phone.isNotBlank() }
        if (smsTargets.isEmpty()) {
            lines += "SMS：電話番号の登録なし"
        } else if (!Perms.has(context, Manifest.permission.SEND_SMS)) {
            lines += "SMS：送信の権限がありません"
        } else {
            val sender = SmsSender(context)
            val okNames = mutableListOf<String>()
            val ngNames = mutableListOf<String>()
            // Sends one at a time; a failure adds that contact to ngNames and does not stop the
            // remaining contacts.
            smsTargets.forEach { c ->
                val res = sender.send(c.phone, body)
                if (res.isSuccess) okNames += c.name
                else ngNames += "${c.name}（${res.exceptionOrNull()?.message ?: "失敗"}）"
            }
            if (okNames.isNotEmpty()) {
                anyOk = true
                lines += "SMS送信完了：${okNames.joinToString("、")}"
            }
            if (ngNames.isNotEmpty()) lines += "SMS失敗：${ngNames.joinToString("、")}"
        }

        // メール（SMTP設定済みかつ送信先のある場合のみ）
        val emails = contacts.mapNotNull { it.email.trim().ifBlank { null } }
        if (settings.smtpConfigured && emails.isNotEmpty()) {
            val subject = MessageBuilder.subject(btn, settings, test)
            // One send to all addresses, so three addresses report "（3件）".
            val mailRes = MailSender.send(settings, emails, subject, body, emptyList())
            if (mailRes.isSuccess) {
                anyOk = true
                lines += "メール送信完了（${emails.size}件）"
            } else {
                lines += "メール失敗：${mailRes.exceptionOrNull()?.message ?: "不明"}"
            }
        }

        /**
         * If one SMS succeeds and the mail fails, ok is still true.
         */
        return Result(anyOk, lines.joinToString("\n"))
    }
}
