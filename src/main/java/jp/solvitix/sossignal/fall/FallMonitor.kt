/*
 * Holds one process-wide fall state as a StateFlow that module code writes through set; reset only
 * moves Done back to Idle and leaves Countdown and Sending untouched.
 */
package jp.solvitix.sossignal.fall

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 転倒検出の状態を共有するプロセス内のホルダ。
 */
object FallMonitor {
    private val _state = MutableStateFlow<FallState>(FallState.Idle)
    val state: StateFlow<FallState> = _state.asStateFlow()

    /** 状態を更新する（モジュール内専用）。 */
    internal fun set(s: FallState) { _state.value = s }

    /** 入力を受け付けられるか（カウントダウン・送信中は不可。完了後は可）。 */
    val isReady: Boolean get() = _state.value is FallState.Idle || _state.value is FallState.Done

    /** 完了状態を Idle に戻す。 */
    fun reset() {
        if (_state.value is FallState.Done) set(FallState.Idle)
    }

    // 設定の測定（較正）中かどうか。
    @Volatile
    var calibrating: Boolean = false
}
