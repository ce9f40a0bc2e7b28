package jp.solvitix.sossignal

/** 送信画面の1ステップ（位置情報 / SMS / 写真 / メール） */
data class Step(
    val status: StepStatus = StepStatus.WAITING,
    val detail: String = ""
)
