package jp.solvitix.sossignal.fall

/** 転倒検出の現在状態。 */
sealed interface FallState {
    /** 待機中。入力を受け付ける。 */
    data object Idle : FallState
    /** カウントダウン中。test は手動テストか。入力ブロック。 */
    data class Countdown(val remaining: Int, val total: Int, val detectedAt: Long, val test: Boolean) : FallState
    /** 送信中。入力ブロック。 */
    data class Sending(val test: Boolean) : FallState
    /** 送信完了（ok=全成功）。[FallMonitor.reset] で Idle に戻す。 */
    data class Done(val ok: Boolean, val summary: String, val test: Boolean) : FallState
}
