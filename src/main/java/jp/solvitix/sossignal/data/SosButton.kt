package jp.solvitix.sossignal.data

import java.util.UUID

/**
 * 登録する SOS ボタン。連絡先は連絡先IDで保持する。
 */
data class SosButton(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val message: String,
    val colorArgb: Long,
    val contactIds: List<String> = emptyList(),
)
