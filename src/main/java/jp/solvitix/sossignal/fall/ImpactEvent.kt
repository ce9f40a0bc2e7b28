package jp.solvitix.sossignal.fall

/**
 * 1件の衝撃イベント（実機検証用の記録）。
 */
data class ImpactEvent(
    val id: Long,
    val peakG: Float,
    val afterFreeFall: Boolean,
    val atMillis: Long,
)
