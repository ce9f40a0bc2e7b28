package jp.solvitix.sossignal.data

/** 緊急ボタン用の8色。 */
object ButtonColors {
    /** 8色のARGB値（あか・こいあか・オレンジ・きいろ・むらさき・あお・みどり・こいはいいろ） */
    val palette: List<Long> = listOf(
        0xFFD32F2F, // あか
        0xFFB71C1C, // こいあか
        0xFFF57C00, // オレンジ
        0xFFF9A825, // きいろ
        0xFF6A1B9A, // むらさき
        0xFF1565C0, // あお
        0xFF2E7D32, // みどり
        0xFF263238, // こいはいいろ
    )
}
