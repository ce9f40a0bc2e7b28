/*
 * Clears the view's keep-screen-on flag when the owning DisposableEffect leaves composition or
 * restarts on changed keys.
 */
package jp.solvitix.sossignal.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** 離脱時に画面の常時点灯を解除する。 */
internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
