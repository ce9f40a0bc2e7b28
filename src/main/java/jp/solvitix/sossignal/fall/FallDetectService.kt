/*
 * Runs a foreground service that watches the accelerometer for strong impacts and, after a
 * countdown the user can cancel, sends an automatic SOS. Commands arrive as intent actions, either
 * from the companion helpers or from notification buttons. onStartCommand always enters the
 * foreground first, then starts sensing, simulates, cancels, sends now or stops. An impact calls
 * triggerAlert, which publishes Countdown states to FallMonitor, beeps each second and calls
 * dispatch when time runs out. dispatch then moves FallMonitor through Sending to Done and posts a
 * result notification.
 */
package jp.solvitix.sossignal.fall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.solvitix.sossignal.MainActivity
import jp.solvitix.sossignal.R
import jp.solvitix.sossignal.core.AutoSosSender
import jp.solvitix.sossignal.core.Perms
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FallDetectService : Service() {

    /**
     * Action strings route every command through onStartCommand, whether it comes from app code or
     * from a notification PendingIntent.
     */
    companion object {
        const val ACTION_START = "jp.solvitix.sossignal.fall.START"
        const val ACTION_STOP = "jp.solvitix.sossignal.fall.STOP"
        const val ACTION_SIMULATE = "jp.solvitix.sossignal.fall.SIMULATE"
        const val ACTION_CANCEL_ALERT = "jp.solvitix.sossignal.fall.CANCEL_ALERT"
        const val ACTION_SEND_NOW = "jp.solvitix.sossignal.fall.SEND_NOW"

        /**
         * Separate ids let the monitor, alert and result notifications exist together. Cancelling
         * NID_ALERT leaves the result notification in place.
         */
        private const val NID_MONITOR = 1001
        private const val NID_ALERT = 1002
        private const val NID_RESULT = 1003
        private const val CH_MONITOR = "fall_monitor"
        private const val CH_ALERT = "fall_alert"

        fun start(context: Context) = send(context, ACTION_START)
        fun stop(context: Context) = send(context, ACTION_STOP)
        fun simulate(context: Context) = send(context, ACTION_SIMULATE)
        fun cancelAlert(context: Context) = send(context, ACTION_CANCEL_ALERT)
        fun sendNow(context: Context) = send(context, ACTION_SEND_NOW)

        /**
         * Any Throwable from starting the service is dropped, so these helpers always return
         * normally and callers get no sign that a start was refused.
         */
        private fun send(context: Context, action: String) {
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, FallDetectService::class.java).setAction(action)
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Main means
     * countdown updates, notifications and dispatch all run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var detector: FallDetector? = null
    private var sensorManager: SensorManager? = null
    /**
     * -1 means no detector is registered. startSensing compares against this value to skip
     * re-registering at an unchanged level.
     */
    private var activeSensitivity: Int = -1
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the single running countdown or dispatch coroutine, so triggerAlert, cancelAlert and
     * sendNow can cancel whatever is in progress.
     */
    private var alertJob: Job? = null
    private var tone: ToneGenerator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
    }

    /**
     * goForeground runs before any branch because every command arrives through
     * startForegroundService or getForegroundService, and the platform expects startForeground
     * soon after.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        val settings = Repository(this).loadSettings()
        when (intent?.action) {
            ACTION_STOP -> { shutdown(); return START_NOT_STICKY }
            ACTION_SIMULATE -> { triggerAlert(test = true); return START_STICKY }
            ACTION_CANCEL_ALERT -> {
                cancelAlert()
                // Once the countdown is dismissed, the service only keeps running if fall
                // detection is enabled in settings.
                if (!settings.fallEnabled) shutdown()
                return START_STICKY
            }
            ACTION_SEND_NOW -> { sendNow(); return START_STICKY }
        }
        // When detection is off, shutdown runs only if FallMonitor.isReady is true. Either way
        // START_NOT_STICKY keeps the system from recreating the service.
        if (!settings.fallEnabled) {
            if (FallMonitor.isReady) shutdown()
            return START_NOT_STICKY
        }
        startSensing(settings.fallLevel)
        return START_STICKY
    }

    override fun onDestroy() {
        stopSensing()
        stopAlarm()
        scope.cancel()
        super.onDestroy()
    }

    private fun goForeground() {
        val n = monitorNotification()
        // On API 34 and later a service type is required. Location is added only when
        // Perms.hasLocation passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            if (Perms.hasLocation(this)) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            try {
                startForeground(NID_MONITOR, n, type)
            } catch (_: Exception) {
                // If the combined type is rejected, the service retries with special use alone, so
                // it still reaches the foreground without location.
                startForeground(NID_MONITOR, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            }
        } else {
            startForeground(NID_MONITOR, n)
        }
    }

    private fun shutdown() {
        cancelAlert()
        stopSensing()
        stopAlarm()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @Suppress("DEPRECATION")
    private fun startSensing(sens: Int) {
        val sm = sensorManager ?: return
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // Repeated START commands at the same level return here and leave the existing listener in
        // place. A new level unregisters the old detector and builds a new one.
        if (detector != null && activeSensitivity == sens) return
        stopSensing()
        val thr = FallDetector.levelToG(sens)
        detector = FallDetector(
            thresholdG = thr,
            sensorMaxRange = accel.maximumRange
        ) { _, _ ->
            if (!FallMonitor.calibrating) {
                // Impacts reported while FallMonitor.calibrating is set are ignored. Otherwise the
                // alert starts through the service scope, not directly inside the sensor callback.
                scope.launch { triggerAlert(test = false) }
            }
        }.also { sm.registerListener(it, accel, SensorManager.SENSOR_DELAY_GAME) }
        activeSensitivity = sens

        // The wake lock is not reference counted and is acquired only once. A single release in
        // stopSensing is enough, no matter how many times sensing restarted.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SosSignal:FallDetect").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun stopSensing() {
        detector?.let { sensorManager?.unregisterListener(it) }
        detector = null
        activeSensitivity = -1
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    // ───────── 衝撃後のカウントダウン ─────────

    fun triggerAlert(test: Boolean) {
        // This guard also covers simulated alerts: nothing happens unless FallMonitor reports
        // ready.
        if (!FallMonitor.isReady) return
        val settings = Repository(this).loadSettings()
        // Clamps the configured countdown. For example, 3 becomes 5 and 900 becomes 600.
        val total = settings.fallCountdownSec.coerceIn(5, 600)
        val detectedAt = System.currentTimeMillis()
        val deadline = detectedAt + total * 1000L
        FallMonitor.set(FallState.Countdown(total, total, detectedAt, test))
        nm().notify(NID_ALERT, alertNotification(deadline, test))
        startAlarm()
        // A second impact during a countdown cancels the old loop and starts a fresh deadline.
        alertJob?.cancel()
        alertJob = scope.launch {
            while (true) {
                // Rounds up to whole seconds. With total 30, 200 ms after detection gives
                // (29800+999)/1000 = 30. At 29.5 s it gives 1. At or past the deadline it gives 0,
                // which ends the loop.
                val remaining = ((deadline - System.currentTimeMillis() + 999) / 1000).toInt()
                if (remaining <= 0) break
                FallMonitor.set(FallState.Countdown(remaining, total, detectedAt, test))
                beep()
                delay(1000)
            }
            dispatch(detectedAt, total, test)
        }
    }

    private fun cancelAlert() {
        // Does nothing unless a countdown is active, so a late button press after sending has no
        // effect.
        val cur = FallMonitor.state.value
        if (cur is FallState.Countdown) {
            alertJob?.cancel()
            stopAlarm()
            nm().cancel(NID_ALERT)
            FallMonitor.set(FallState.Idle)
        }
    }

    private fun sendNow() {
        val cur = FallMonitor.state.value as? FallState.Countdown ?: return
        alertJob?.cancel()
        // Reports elapsed time rather than the full countdown. For example, total 30 with 22
        // remaining sends 8 as waitedSec.
        alertJob = scope.launch { dispatch(cur.detectedAt, cur.total - cur.remaining, cur.test) }
    }

    private suspend fun dispatch(detectedAt: Long, waitedSec: Int, test: Boolean) {
        stopAlarm()
        nm().cancel(NID_ALERT)
        FallMonitor.set(FallState.Sending(test))
        val settings = Repository(this).loadSettings()
        // Formats the detection time as HH:mm:ss and appends it, with the seconds waited, to the
        // configured message or to the default message.
        val at = SimpleDateFormat("HH:mm:ss", Locale.JAPAN).format(Date(detectedAt))
        val base = settings.fallMessage.ifBlank { AppSettings.DEFAULT_FALL_MESSAGE }
        val body = base + "\n（衝撃検知 $at・${waitedSec}秒間応答なし）"
        val result = try {
            AutoSosSender(this).send(
                label = "転倒・強い衝撃（自動通報）",
                message = body,
                test = test
            )
        } catch (t: Throwable) {
            // A thrown error becomes a failed Result carrying the exception message, so
            // FallMonitor still reaches Done and a result notification is posted.
            AutoSosSender.Result(false, "送信処理でエラーが発生しました：" + t.message)
        }
        FallMonitor.set(FallState.Done(result.ok, result.summary, test))
        nm().notify(NID_RESULT, resultNotification(result, test))
        vibrate(longArrayOf(0, 300, 150, 300))
        // Settings are read again after sending, so disabling detection during the send still
        // shuts the service down. The one-second delay comes first.
        if (!Repository(this).loadSettings().fallEnabled) {
            delay(1000)
            shutdown()
        }
    }

    // ───────── アラーム ─────────

    private fun startAlarm() {
        if (tone == null) {
            // The generator is created once per alert and kept until stopAlarm. If creation fails,
            // tone stays null and beep only vibrates.
            tone = try {
                ToneGenerator(AudioManager.STREAM_ALARM, 100)
            } catch (_: Throwable) { null }
        }
    }

    private fun beep() {
        // Each call plays a 500 ms tone and a 400 ms vibration. The countdown loop calls it once
        // per second.
        tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500)
        vibrate(longArrayOf(0, 400))
    }

    private fun stopAlarm() {
        // Releasing the tone here means the next alert must call startAlarm again to get sound.
        tone?.release()
        tone = null
        vibrator()?.cancel()
    }

    private fun vibrator(): Vibrator? = try {
        // Uses VibratorManager on API 31 and later and the older vibrator service below that. Any
        // failure returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
    } catch (_: Throwable) { null }

    private fun vibrate(pattern: LongArray) {
        // A repeat index of -1 plays the pattern once. For example, {0,300,150,300} starts
        // immediately and buzzes twice for 300 ms with a 150 ms gap.
        try { vibrator()?.vibrate(VibrationEffect.createWaveform(pattern, -1)) } catch (_: Throwable) {}
    }

    // ───────── 通知 ─────────

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun createChannels() {
        val nm = nm()
        // The persistent monitor channel is low importance and hides its badge, so the ongoing
        // notification stays quiet.
        NotificationChannel(CH_MONITOR, "衝撃検知（常駐）", NotificationManager.IMPORTANCE_LOW).apply {
            description = "衝撃検知が動作中であることを表示します"
            setShowBadge(false)
        }.also { nm.createNotificationChannel(it) }
        NotificationChannel(CH_ALERT, "衝撃検知アラート", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "強い衝撃を検知したときのカウントダウンと送信結果"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Sound and vibration are disabled on the alert channel because beep and vibrate
            // produce them directly.
            setSound(null, null)
            enableVibration(false)
        }.also { nm.createNotificationChannel(it) }
    }

    private fun appIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun alertActivityIntent(): PendingIntent = PendingIntent.getActivity(
        this, 1, Intent(this, FallAlertActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * getForegroundService matches onStartCommand, which calls startForeground on every command.
     * Each button passes its own request code.
     */
    private fun serviceAction(action: String, code: Int): PendingIntent = PendingIntent.getForegroundService(
        this, code, Intent(this, FallDetectService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun monitorNotification(): Notification {
        val sec = Repository(this).loadSettings().fallCountdownSec
        return NotificationCompat.Builder(this, CH_MONITOR)
            .setSmallIcon(R.drawable.ic_stat_sos)
            .setContentTitle("衝撃検知 ON")
            .setContentText("強い衝撃のあと${sec}秒応答がなければ自動で通報します")
            .setOngoing(true)
            .setContentIntent(appIntent())
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * setWhen(deadline) with a counting-down chronometer shows the time left without per-second
     * updates. The full-screen intent opens FallAlertActivity.
     */
    private fun alertNotification(deadline: Long, test: Boolean): Notification {
        return NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_sos)
            .setContentTitle((if (test) "［テスト］" else "") + "強い衝撃を検知しました")
            .setContentText("大丈夫なら「大丈夫です」を押してください。押さないと自動で通報します")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setWhen(deadline)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setFullScreenIntent(alertActivityIntent(), true)
            .setContentIntent(alertActivityIntent())
            .addAction(0, "大丈夫です（送信しない）", serviceAction(ACTION_CANCEL_ALERT, 10))
            .addAction(0, "すぐに通報", serviceAction(ACTION_SEND_NOW, 11))
            .build()
    }

    private fun resultNotification(r: AutoSosSender.Result, test: Boolean): Notification {
        val b = NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_sos)
            .setContentTitle((if (test) "［テスト］" else "") +
                (if (r.ok) "自動通報を送信しました" else "自動通報を送信できませんでした"))
        // Shows the first summary line starting with "SMS" when there is one, otherwise the whole
        // summary. For example, "Mail: ok\nSMS: sent" gives "SMS: sent", and the expanded view
        // keeps the full text.
        val firstLine = r.summary.lineSequence().firstOrNull { it.startsWith("SMS") } ?: r.summary
        return b.setContentText(firstLine)
            .setStyle(NotificationCompat.BigTextStyle().bigText(r.summary))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(alertActivityIntent())
            .setAutoCancel(true)
            .build()
    }
}
