/*
 * Sends an SMS programmatically and suspends until the platform reports the outcome of every
 * message part. send strips the number to digits and '+', splits the text with divideMessage, and
 * registers a non-exported receiver for a per-call action. It then passes one one-shot
 * PendingIntent per part to sendMultipartTextMessage. The receiver counts parts down and resumes
 * once all have reported. Timeout, cancellation and a throwing send also end the wait, each
 * removing the receiver through unregister.
 */
package jp.solvitix.sossignal.core

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * SMSを直接送信する。ユーザーの追加確認なしで送る。
 * 送信結果（成否）のみ BroadcastReceiver で確認する。
 */
class SmsSender(private val context: Context) {

    private fun manager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later a null system service makes !! throw, which the runCatching in
            // send turns into a failure result.
            context.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

    /**
     * [phone] へ [text] を送信し、全パートの送信結果を待つ。
     * 1つでも失敗があれば失敗を返し、[timeoutMs] 内に結果が揃わなければ失敗とする。
     */
    suspend fun send(phone: String, text: String, timeoutMs: Long = 30_000): Result<Unit> {
        val number = normalize(phone)
        if (number.isEmpty()) return Result.failure(IllegalArgumentException("電話番号が空です"))

        val sms = runCatching { manager() }.getOrNull()
            ?: return Result.failure(Exception("この端末はSMSを送信できません"))
        val parts = sms.divideMessage(text)

        // 送信ごとに固有のアクション名で結果を受け取る
        val action = "jp.solvitix.sossignal.SMS_SENT.${UUID.randomUUID()}"
        // On timeout, the inner coroutine is cancelled and invokeOnCancellation unregisters the
        // receiver. The null result maps to the failure below.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Result<Unit>> { cont ->
                val unregistered = AtomicBoolean(false)
                var remaining = parts.size
                var errorMessage: String? = null

                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        if (resultCode != Activity.RESULT_OK) {
                            // Only the latest failing part's message is kept. Any non-OK code
                            // makes the whole result a failure.
                            errorMessage = errorText(resultCode)
                        }
                        // With three parts, remaining goes 3 → 2 → 1 → 0, and the third report
                        // resumes the coroutine.
                        remaining--
                        if (remaining <= 0) {
                            unregister(unregistered, this)
                            if (cont.isActive) {
                                val err = errorMessage
                                cont.resume(if (err != null) Result.failure(Exception(err)) else Result.success(Unit))
                            }
                        }
                    }
                }
                ContextCompat.registerReceiver(
                    context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
                )
                cont.invokeOnCancellation { unregister(unregistered, receiver) }

                val sentIntents = ArrayList<PendingIntent>()
                for (idx in parts.indices) {
                    // Distinct request codes (idx) give each part its own PendingIntent instead of
                    // one shared one.
                    sentIntents += PendingIntent.getBroadcast(
                        context, idx,
                        Intent(action).setPackage(context.packageName),
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
                try {
                    sms.sendMultipartTextMessage(number, null, parts, sentIntents, null)
                } catch (e: Exception) {
                    unregister(unregistered, receiver)
                    if (cont.isActive) cont.resume(Result.failure(e))
                }
            }
        } ?: Result.failure(Exception("送信結果を確認できませんでした（電波状況を確認）"))
    }

    // 登録解除は一度だけ行う
    private fun unregister(unregistered: AtomicBoolean, receiver: BroadcastReceiver) {
        // compareAndSet lets only the first of the receiver, cancellation handler or catch block
        // actually unregister.
        if (unregistered.compareAndSet(false, true)) {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    // 数字と「+」以外を取り除く
    private fun normalize(phone: String) = phone.filter { it.isDigit() || it == '+' }

    private fun errorText(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "送信に失敗しました"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "機内モード等で電波がオフです"
        SmsManager.RESULT_ERROR_NULL_PDU -> "送信データエラー"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "圏外です"
        else -> "送信エラー（コード $code）"
    }
}
