package jp.solvitix.sossignal.core

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 防犯ブザー。アラーム音量で警報音を鳴らし、止めるまで振動を続ける。 */
object Buzzer {

    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on.asStateFlow()

    private var tone: ToneGenerator? = null

    fun start(context: Context) {
        if (_on.value) return
        tone = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }.getOrNull()
        // 長さを指定しないと stopTone まで鳴り続ける。
        tone?.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK)
        runCatching { vibrator(context).vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 200), 0)) }
        _on.value = true
    }

    fun stop(context: Context) {
        tone?.stopTone()
        tone?.release()
        tone = null
        runCatching { vibrator(context).cancel() }
        _on.value = false
    }

    @Suppress("DEPRECATION")
    private fun vibrator(context: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
}
