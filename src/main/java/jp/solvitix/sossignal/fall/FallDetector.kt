/*
 * Turns accelerometer samples into fall alarms. Each sample's magnitude in G updates a free-fall
 * tracker, then a sample at or above the threshold, outside the cooldown, goes to wouldDetect,
 * which fires on a hit within IMPACT_WINDOW_MS after a long enough free fall, or on a hit reaching
 * hardImpactG.
 */
package jp.solvitix.sossignal.fall

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import jp.solvitix.sossignal.data.AppSettings
import kotlin.math.sqrt

/**
 * 転倒検出。加速度センサを購読し、0.5G 未満の区間（60ms 以上）の終了から 1 秒以内に
 * 閾値以上の衝撃が来たとき、または自由落下なしでも高衝撃が来たときに発報する。
 * 発報後 5 秒間は再発報しない。
 */
class FallDetector(
    private val thresholdG: Float,
    private val sensorMaxRange: Float,
    private val onFall: (peakG: Float, afterFreeFall: Boolean) -> Unit,
) : SensorEventListener {

    /**
     * Millisecond times taken from the sensor timestamp; 0 means no free-fall run is open, no run
     * is recorded, or no alarm has fired yet.
     */
    private var freeFallStartMs = 0L
    private var lastFreeFallEndMs = 0L
    private var lastTriggerMs = 0L

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val g = magnitudeG(event.values)
        val now = event.timestamp / 1_000_000L

        // 自由落下区間の判定（FREE_FALL_MIN_MS 以上続いた区間だけ終了時刻を記録）
        if (g < FREE_FALL_G) {
            if (freeFallStartMs == 0L) freeFallStartMs = now
        } else if (freeFallStartMs != 0L) {
            // A run shorter than FREE_FALL_MIN_MS is dropped without recording an end time, so
            // brief dips below 0.5 G do not count.
            if (now - freeFallStartMs >= FREE_FALL_MIN_MS) lastFreeFallEndMs = now
            freeFallStartMs = 0L
        }

        if (g >= thresholdG && now - lastTriggerMs > COOLDOWN_MS) {
            val afterFall = lastFreeFallEndMs != 0L && now - lastFreeFallEndMs <= IMPACT_WINDOW_MS
            // 自由落下の後の閾値以上の衝撃、または直接的な高衝撃
            if (wouldDetect(g, afterFall, thresholdG, sensorMaxRange)) {
                lastTriggerMs = now
                // Clearing the end time means one free fall can back at most one alarm.
                lastFreeFallEndMs = 0L
                onFall(g, afterFall)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        const val G = 9.80665f

        const val FREE_FALL_G = 0.5f
        const val FREE_FALL_MIN_MS = 60L
        const val IMPACT_WINDOW_MS = 1_000L

        // 高衝撃判定で閾値に上乗せする G
        const val HARD_EXTRA_G = 1.5f

        fun magnitudeG(v: FloatArray): Float = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) / G

        // 感度レベル 1〜10 を閾値 G（LOW_G〜MAX_G）に対応付ける
        private const val LOW_G = 6.0f
        private const val MAX_G = 1.6f
        private const val COOLDOWN_MS = 5_000L

        fun levelToG(level: Int): Float {
            val l = level.coerceIn(AppSettings.FALL_LEVEL_MIN, AppSettings.FALL_LEVEL_MAX)
            val steps = 9f
            // Each level lowers the threshold by (6.0 - 1.6) / 9 ≈ 0.49 G, so level 1 gives 6.0 G,
            // level 5 about 4.04 G and level 10 gives 1.6 G.
            return LOW_G - (l - 1) * (LOW_G - MAX_G) / steps
        }

        /** 高衝撃（直接）判定の閾値: 閾値+HARD_EXTRA_G をセンサ上限の 90% で頭打ちにし、閾値未満にはしない。 */
        fun hardImpactG(thresholdG: Float, sensorMaxRange: Float): Float {
            // A range of 0 or less falls back to 16 G. Example: with threshold 4 G and a range of
            // 39.2 m/s² (4 G), min(5.5, 3.6) = 3.6 is raised back to 4 G, so any threshold hit
            // fires without free fall.
            val imuG = if (sensorMaxRange > 0f) sensorMaxRange / G else 16f
            return minOf(thresholdG + HARD_EXTRA_G, 0.9f * imuG).coerceAtLeast(thresholdG)
        }

        /**
         * 発報するかの判定。
         *  - 自由落下の後で閾値以上
         *  - または高衝撃閾値以上
         */
        fun wouldDetect(
            peakG: Float,
            afterFreeFall: Boolean,
            thresholdG: Float,
            sensorMaxRange: Float,
        ): Boolean = (afterFreeFall && peakG >= thresholdG) ||
            peakG >= hardImpactG(thresholdG, sensorMaxRange)
    }
}
