/*
 * Logs accelerometer impacts for testing on a device. Between start and stop, each sample feeds
 * the same free-fall tracker as FallDetector, a capture that opens at 1.5 G, follows the peak and
 * closes into an ImpactEvent, and the currentG and peakG flows for display. Events are kept newest
 * first, at most MAX_EVENTS.
 */
package jp.solvitix.sossignal.fall

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 実機検証用の加速度センサロガー。FallDetector と同じ式で g 値を求め、
 * EVENT_START_G 以上で始まる衝撃を捕捉して直近 MAX_EVENTS 件のイベントとして記録する。
 */
class ImpactProbe(context: Context) : SensorEventListener {

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Stays 0 without an accelerometer, the value hardImpactG treats as an unknown range.
     */
    val maxRange: Float = accel?.maximumRange ?: 0f

    // 表示用の現在値（33ms 間隔に間引く）
    private val _currentG = MutableStateFlow(1f)
    val currentG: StateFlow<Float> = _currentG.asStateFlow()
    private val _peakG = MutableStateFlow(1f)
    val peakG: StateFlow<Float> = _peakG.asStateFlow()
    val available: Boolean get() = accel != null

    private val _events = MutableStateFlow<List<ImpactEvent>>(emptyList())
    val events: StateFlow<List<ImpactEvent>> = _events.asStateFlow()
    private var nextId = 1L

    // 捕捉の内部状態
    private var capturing = false
    private var captureStartMs = 0L
    private var belowSinceMs = 0L
    private var capturePeak = 0f
    private var captureFreeFall = false
    private var lastFreeFallEndMs = 0L
    private var freeFallStartMs = 0L

    // UI 反映の間引きには uptimeMillis を使う
    private var lastUiMs = 0L

    /**
     * Without an accelerometer nothing is registered, so no flow changes.
     */
    fun start() { accel?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) } }
    fun stop()  { sm.unregisterListener(this) }
    /**
     * Capture state is not reset, so a capture in progress still ends as an event.
     */
    fun clear() { _events.value = emptyList(); _peakG.value = 1f }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val g = FallDetector.magnitudeG(event.values)
        val nowMs = event.timestamp / 1_000_000L

        // 自由落下区間の追跡（FallDetector と同じ判定）
        if (g < FallDetector.FREE_FALL_G) {
            if (freeFallStartMs == 0L) freeFallStartMs = nowMs
        } else if (freeFallStartMs != 0L) {
            if (nowMs - freeFallStartMs >= FallDetector.FREE_FALL_MIN_MS) lastFreeFallEndMs = nowMs
            freeFallStartMs = 0L
        }

        // 捕捉開始、ピーク追跡、EVENT_END_G 未満が SETTLE_MS 続くか MAX_CAPTURE_MS 経過で終了
        if (!capturing && g >= EVENT_START_G) {
            capturing = true
            capturePeak = g
            captureStartMs = nowMs
            // Free fall is judged once, when the capture opens, from a run that ended at most
            // IMPACT_WINDOW_MS earlier.
            captureFreeFall = (lastFreeFallEndMs != 0L && nowMs - lastFreeFallEndMs <= FallDetector.IMPACT_WINDOW_MS)
            belowSinceMs = 0L
        } else if (capturing) {
            if (g > capturePeak) capturePeak = g
            if (g < EVENT_END_G) {
                if (belowSinceMs == 0L) belowSinceMs = nowMs
            } else {
                belowSinceMs = 0L
            }
            // Example: a capture opening at 2.0 G that drops below 1.3 G at 100 ms ends at 250 ms
            // unless a sample reaches 1.3 G again, which restarts the 150 ms wait; it closes
            // anyway at 600 ms.
            val settled = belowSinceMs != 0L && nowMs - belowSinceMs >= SETTLE_MS
            if (settled || nowMs - captureStartMs >= MAX_CAPTURE_MS) {
                capturing = false
                // atMillis is wall-clock time, unlike the sensor-timestamp times used for the
                // timing above.
                val ev = ImpactEvent(nextId++, capturePeak, captureFreeFall, System.currentTimeMillis())
                _events.update { (listOf(ev) + it).take(MAX_EVENTS) }
                // Stops the same free fall from marking a later capture.
                if (captureFreeFall) lastFreeFallEndMs = 0L
            }
        }

        // Running maximum since construction or clear, starting from 1 G.
        if (g > _peakG.value) _peakG.value = g
        // 表示の更新は約30Hzに間引く
        val uptime = SystemClock.uptimeMillis()
        // At most one currentG update per 33 ms; skipped samples still feed capture and peak
        // tracking.
        if (uptime - lastUiMs >= 33L) { lastUiMs = uptime; _currentG.value = g }
    }

    companion object {
        private const val EVENT_START_G = 1.5f
        private const val EVENT_END_G = 1.3f
        private const val SETTLE_MS = 150L
        private const val MAX_CAPTURE_MS = 600L
        private const val MAX_EVENTS = 8
    }
}
