package jp.solvitix.sossignal.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, two tabs with the same title and icon compare equal.
 */
private data class Tab(val title: String, val icon: ImageVector)
