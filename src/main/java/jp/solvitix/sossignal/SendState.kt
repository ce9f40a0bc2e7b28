package jp.solvitix.sossignal

import java.io.File
import jp.solvitix.sossignal.data.SosButton

/** 送信画面の表示用状態 */
data class SendState(
    val button: SosButton,
    val test: Boolean,
    val phase: Phase,
    val countdown: Int = 0,
    val steps: Map<StepKey, Step> = StepKey.values().associateWith { Step() },
    val messageText: String = "",
    val photos: List<File> = emptyList()
)
