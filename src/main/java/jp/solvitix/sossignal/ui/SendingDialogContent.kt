/*
 * Picks the sending dialog's body from the send phase, passing each branch only the values and
 * callbacks it uses.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import jp.solvitix.sossignal.Phase
import jp.solvitix.sossignal.SendState

/** カウントダウン中はキャンセル画面、それ以外は送信の進み具合を出す。 */
@Composable
internal fun SendingDialogContent(
    state: SendState,
    recipientCount: Int,
    accent: Color,
    onCancel: () -> Unit,
    onClose: () -> Unit,
    onShare: () -> Unit,
) {
    // Only COUNTDOWN gets the cancel view with the recipient count; every other phase falls to the
    // else branch and renders Progress with close and share.
    when (state.phase) {
        Phase.COUNTDOWN -> Countdown(
            state = state,
            recipientCount = recipientCount,
            accent = accent,
            onCancel = onCancel,
        )
        else -> Progress(
            state = state,
            accent = accent,
            onClose = onClose,
            onShare = onShare,
        )
    }
}
