/*
 * Keeps the contact list, the button list and the settings in Compose state, and writes each
 * change back through the repository. It also runs one SOS send at a time. startSend launches a
 * coroutine in viewModelScope that counts down and then calls dispatch. dispatch takes a photo
 * while it looks up the location, then builds the message, texts each recipient concurrently,
 * waits for and stamps the photos, and finally emails them. Progress reaches the UI through one
 * StateFlow of SendState, in which step() records each StepKey's latest status; cancelSend and
 * dismiss clear that state only in certain phases.
 */
package jp.solvitix.sossignal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Date
import java.util.Locale
import jp.solvitix.sossignal.core.LocationHelper
import jp.solvitix.sossignal.core.MailSender
import jp.solvitix.sossignal.core.MessageBuilder
import jp.solvitix.sossignal.core.Perms
import jp.solvitix.sossignal.core.PhotoCapturer
import jp.solvitix.sossignal.core.PhotoStamper
import jp.solvitix.sossignal.core.SmsSender
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.Contact
import jp.solvitix.sossignal.data.Repository
import jp.solvitix.sossignal.data.SosButton
import jp.solvitix.sossignal.fall.FallDetectService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 画面全体の状態と送信処理（カウントダウン→位置・撮影→SMS/メール）を管理する。
 */
class SosViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = Repository(app)
    private val locationHelper = LocationHelper(app)
    private val smsSender = SmsSender(app)
    private val photoCapturer = PhotoCapturer(app)

    /**
     * Both lists are read from the repository once, at construction; after that, every edit writes
     * the whole list back.
     */
    val contacts: SnapshotStateList<Contact> = mutableStateListOf<Contact>().apply { addAll(repo.loadContacts()) }
    val buttons: SnapshotStateList<SosButton> = mutableStateListOf<SosButton>().apply { addAll(repo.loadButtons()) }
    /**
     * Only updateSettings assigns this, so each change is also persisted and kept in sync with the
     * fall-detection service.
     */
    var settings by mutableStateOf(repo.loadSettings())
        private set

    /**
     * Queried on every read rather than cached, so it reflects the device's current setting.
     */
    val isLocationEnabled: Boolean get() = locationHelper.isLocationEnabled()

    fun upsertContact(c: Contact) {
        // Upsert by id: an existing contact is replaced at its current position, and an unknown id
        // is appended at the end.
        val i = contacts.indexOfFirst { it.id == c.id }
        if (i >= 0) contacts[i] = c else contacts.add(c)
        repo.saveContacts(contacts)
    }

    fun deleteContact(c: Contact) {
        // The contact is also removed from every button, and both lists are saved. A button whose
        // only recipient was this contact ends with empty contactIds, which recipientsFor treats
        // as all contacts.
        contacts.removeAll { it.id == c.id }
        repo.saveContacts(contacts)
        // 削除した連絡先を各ボタンの送信先からも外す
        for (i in buttons.indices) {
            val b = buttons[i]
            if (b.contactIds.contains(c.id)) buttons[i] = b.copy(contactIds = b.contactIds - c.id)
        }
        repo.saveButtons(buttons)
    }

    fun upsertButton(b: SosButton) {
        val i = buttons.indexOfFirst { it.id == b.id }
        if (i >= 0) buttons[i] = b else buttons.add(b)
        repo.saveButtons(buttons)
    }

    fun deleteButton(b: SosButton) {
        buttons.removeAll { it.id == b.id }
        repo.saveButtons(buttons)
    }

    fun moveButton(b: SosButton, delta: Int) {
        // Swaps the button with its neighbour at i+delta. With 3 buttons, the button at index 2
        // and delta +1, j=3 is out of range, so nothing changes; an unknown button (i=-1) is
        // ignored too.
        val i = buttons.indexOfFirst { it.id == b.id }
        val j = i + delta
        if (i < 0 || j < 0 || j >= buttons.size) return
        val tmp = buttons[i]; buttons[i] = buttons[j]; buttons[j] = tmp
        repo.saveButtons(buttons)
    }

    fun updateSettings(s: AppSettings) {
        val old = settings
        settings = s
        repo.saveSettings(s)
        // 落下検知サービスの起動状態を設定に追従させる。
        val ctx = getApplication<Application>()
        // While fallEnabled stays false, changes to fallLevel or fallCountdownSec cause no service
        // call.
        if (old.fallEnabled != s.fallEnabled) {
            if (s.fallEnabled) FallDetectService.start(ctx) else FallDetectService.stop(ctx)
        } else if (s.fallEnabled &&
            (old.fallLevel != s.fallLevel || old.fallCountdownSec != s.fallCountdownSec)
        ) {
            // 稼働中に検出感度・カウントダウン秒が変わったら再起動して反映する。
            FallDetectService.start(ctx)
        }
    }

    /** 落下検知をシミュレートする（動作確認用）。 */
    fun simulateFall() {
        FallDetectService.simulate(getApplication())
    }

    // ---- 送信処理 ----

    private val _send = MutableStateFlow<SendState?>(null)
    /**
     * Null means no send is in progress or shown; the UI observes this flow.
     */
    val sendState: StateFlow<SendState?> = _send.asStateFlow()

    /**
     * Kept so startSend can refuse a second press and cancelSend can stop the countdown.
     */
    private var sendJob: Job? = null

    /** ボタンに紐づく送信先（未設定なら全連絡先）。 */
    fun recipientsFor(b: SosButton): List<Contact> =
        if (b.contactIds.isEmpty()) contacts.toList() else contacts.filter { it.id in b.contactIds }

    /** ボタン押下/テスト送信を開始。送信中なら何もしない。 */
    fun startSend(button: SosButton, owner: LifecycleOwner, test: Boolean = false) {
        // A finished or cancelled job is no longer active, so a new send can start.
        if (sendJob?.isActive == true) return
        sendJob = viewModelScope.launch {
            // The setting is clamped, so 15 becomes 10 and -3 becomes 0. At 0 the state starts
            // directly in SENDING and the loop body never runs.
            val countdown = settings.countdownSec.coerceIn(0, 10)
            _send.value = SendState(
                button = button, test = test,
                phase = if (countdown > 0) Phase.COUNTDOWN else Phase.SENDING,
                countdown = countdown
            )
            // カウントダウン（0ならすぐ送信）
            for (s in countdown downTo 1) {
                // With countdown 3 the display shows 3, 2 and 1, each with a short pulse and a
                // one-second wait. The delay is where cancelSend's cancellation takes effect.
                _send.update { st -> st?.copy(countdown = s) }
                vibrate(80)
                delay(1000)
            }
            // A longer pulse signals that sending has begun.
            vibrate(400)
            dispatch(button, owner, test)
        }
    }

    /** カウントダウン中のキャンセル。 */
    fun cancelSend() {
        // Once dispatch has switched the phase to SENDING, cancelling is ignored and the send runs
        // to DONE.
        if (_send.value?.phase == Phase.COUNTDOWN) {
            sendJob?.cancel()
            _send.value = null
        }
    }

    fun dismiss() {
        // The result screen cannot be closed while messages are still going out.
        if (_send.value?.phase != Phase.SENDING) _send.value = null
    }

    private fun step(key: StepKey, status: StepStatus, detail: String = "") {
        // Adding a pair to the map replaces any earlier entry for the same key, so each StepKey
        // shows only its latest status. When the state is null, nothing happens.
        _send.update { st -> st?.copy(steps = st.steps + (key to Step(status, detail))) }
    }

    @SuppressLint("MissingPermission")
    private suspend fun dispatch(button: SosButton, owner: LifecycleOwner, test: Boolean) =
        coroutineScope {
            val ctx = getApplication<Application>()
            val st = settings
            val contacts = recipientsFor(button)
            _send.update { it?.copy(phase = Phase.SENDING) }

            // 写真は位置取得と並行して先に撮る（位置スタンプは位置取得後）
            val photoJob = if (st.takePhoto && Perms.has(ctx, Manifest.permission.CAMERA)) {
                step(StepKey.PHOTO, StepStatus.RUNNING, "撮影中…")
                async {
                    // An exception from capture and the 30-second timeout both yield an empty
                    // list, so a camera failure becomes a FAILED photo step instead of aborting
                    // the send.
                    withTimeoutOrNull(30_000) {
                        runCatching { photoCapturer.capture(owner, st.useFrontCamera) }.getOrNull()
                    } ?: emptyList<File>()
                }
            } else {
                step(
                    StepKey.PHOTO, StepStatus.SKIPPED,
                    if (!st.takePhoto) "設定でオフ" else "カメラの権限がありません"
                )
                null
            }

            // ---- 位置 ----
            step(StepKey.LOCATION, StepStatus.RUNNING, "GPSで測位中…")
            // Without location permission, no fix is requested. Reverse geocoding runs only when a
            // location was obtained.
            val loc = if (Perms.hasLocation(ctx)) {
                locationHelper.getLocation(15_000)
            } else null
            val address = loc?.let { locationHelper.reverseGeocode(it.latitude, it.longitude) }
            if (loc != null) {
                // For example, an accuracy of 12.7 is truncated to 12. Locale.US keeps the decimal
                // point as "." in the coordinates on every device locale.
                val acc = if (loc.hasAccuracy()) "（誤差約${loc.accuracy.toInt()}m）" else ""
                step(
                    StepKey.LOCATION, StepStatus.OK,
                    String.format(Locale.US, "%.6f, %.6f", loc.latitude, loc.longitude) + acc +
                            (if (address != null) "\n$address" else "")
                )
            } else {
                // Reasons are checked in order: permission first, then the device location switch,
                // then a generic failure.
                val why = when {
                    !Perms.hasLocation(ctx) -> "位置情報の権限がありません"
                    !locationHelper.isLocationEnabled() -> "端末の位置情報がオフです"
                    else -> "測位できませんでした"
                }
                step(StepKey.LOCATION, StepStatus.FAILED, "$why（位置なしで送信します）")
            }

            // The same timestamp goes into the message and the photo stamps, so the two match.
            val now = Date()
            val body = MessageBuilder.build(button, st, loc, address, test, now)
            _send.update { it?.copy(messageText = body) }

            // ---- SMS ----
            val smsContacts = contacts.filter { it.phone.isNotBlank() }
            when {
                smsContacts.isEmpty() ->
                    step(StepKey.SMS, StepStatus.SKIPPED, "電話番号が登録された送信先がありません")
                !Perms.has(ctx, Manifest.permission.SEND_SMS) ->
                    step(StepKey.SMS, StepStatus.FAILED, "SMS送信の権限がありません")
                else -> {
                    step(StepKey.SMS, StepStatus.RUNNING, "${smsContacts.size}件に送信中…")
                    // One async per contact sends all messages concurrently. awaitAll keeps the
                    // contact order, and each result stays paired with its contact.
                    val smsResults = smsContacts.map { c ->
                        async { c to smsSender.send(c.phone, body) }
                    }.awaitAll()
                    val fails = smsResults.filter { it.second.isFailure }
                    val okNames = smsResults.filter { it.second.isSuccess }
                        .joinToString("、") { it.first.name }
                    // If any message fails, the step is FAILED. For example, A succeeds and B
                    // fails with "x", giving "送信完了：A" followed by "失敗：B（x）".
                    if (fails.isEmpty()) {
                        step(StepKey.SMS, StepStatus.OK, "送信完了：$okNames")
                    } else {
                        val failText = fails.joinToString("\n") { (c, r) ->
                            "失敗：${c.name}（${r.exceptionOrNull()?.message ?: "不明"}）"
                        }
                        val okLine = if (okNames.isNotEmpty()) "送信完了：$okNames\n" else ""
                        step(StepKey.SMS, StepStatus.FAILED, (okLine + failText).trimEnd())
                    }
                }
            }

            // ---- 写真を位置情報・時刻つきで保存 ----
            val photos = photoJob?.await() ?: emptyList<File>()
            if (photoJob != null) {
                if (photos.isNotEmpty()) {
                    // Stamping runs on the IO dispatcher. A stamp failure is ignored per file, and
                    // that photo is still counted and attached.
                    withContext(Dispatchers.IO) {
                        val lines = MessageBuilder.stampLines(button, loc, now)
                        photos.forEach { runCatching { PhotoStamper.stamp(it, lines, loc) } }
                    }
                    step(StepKey.PHOTO, StepStatus.OK, "${photos.size}枚撮影")
                } else {
                    step(StepKey.PHOTO, StepStatus.FAILED, "撮影できませんでした")
                }
            }
            // The photo list is published to the state even when it is empty, so the UI can offer
            // sharing.
            _send.update { it?.copy(photos = photos) }

            // ---- メール（写真添付） ----
            val emails = contacts.map { it.email.trim() }.filter { it.isNotBlank() }
            when {
                // A missing SMTP configuration is checked before empty addresses, so its reason
                // wins when both apply.
                !st.smtpConfigured ->
                    step(StepKey.MAIL, StepStatus.SKIPPED, "メール送信設定なし（写真は下の「共有」から送れます）")
                emails.isEmpty() ->
                    step(StepKey.MAIL, StepStatus.SKIPPED, "メールアドレスが登録された送信先がありません")
                else -> {
                    step(StepKey.MAIL, StepStatus.RUNNING, "${emails.size}件に送信中…")
                    val subject = MessageBuilder.subject(button, st, test)
                    // The result decides the step status. Photos are attached even if stamping
                    // failed, and the mail goes out with no attachment when none were taken.
                    val r = MailSender.send(st, emails, subject, body, photos)
                    if (r.isSuccess) step(StepKey.MAIL, StepStatus.OK, "送信完了（写真${photos.size}枚添付）")
                    else step(StepKey.MAIL, StepStatus.FAILED, r.exceptionOrNull()?.message ?: "送信失敗")
                }
            }

            // DONE is set only after both channels have been handled, which lets dismiss clear the
            // screen again.
            _send.update { it?.copy(phase = Phase.DONE) }
            vibrate(200)
        }

    @Suppress("DEPRECATION")
    private fun vibrate(ms: Long) {
        val ctx = getApplication<Application>()
        runCatching {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
