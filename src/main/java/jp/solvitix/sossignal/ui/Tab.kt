package jp.solvitix.sossignal.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two tabs with the same label and icon compare equal.
 */
internal data class Tab(val label: String, val icon: ImageVector)
