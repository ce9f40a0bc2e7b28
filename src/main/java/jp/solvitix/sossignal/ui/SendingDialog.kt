/*
 * Shows the send flow as a full-screen dialog whose body follows SendState.phase. During the
 * countdown it shows a cancel button. After that it shows a scrolling list of steps, photos and
 * message text, and adds share and close buttons once the phase is DONE. SendingDialog owns the
 * window: it maps the back key to onCancel or onClose depending on the phase, sets the screen to
 * stay on, and derives the accent colour that Countdown and Progress paint with. The callbacks
 * only report what the user did; the caller holds SendState and must advance phase, countdown and
 * steps, and each recomposition redraws from the new state.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import jp.solvitix.sossignal.Phase
import jp.solvitix.sossignal.SendState
import jp.solvitix.sossignal.StepKey
import jp.solvitix.sossignal.StepStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 送信フロー全画面ダイアログ。
 *  - COUNTDOWN: 全画面カウントダウン（戻るボタンで中止可）。外側タッチでは閉じない。
 *  - SENDING/DONE: 全手順の進捗。DONE で共有/閉じるが出る。
 * 送信中の消灯を防ぐため画面 ON を維持する。
 */
@Composable
fun SendingDialog(
    state: SendState,
    recipientCount: Int,
    onCancel: () -> Unit,
    onClose: () -> Unit,
    onShare: () -> Unit
) {
    // With dismissOnClickOutside false, this request comes only from the back key, and what it
    // does depends on the phase read at that moment. During SENDING it is ignored, so the dialog
    // cannot be closed until the phase changes.
    Dialog(
        onDismissRequest = {
            when (state.phase) {
                Phase.COUNTDOWN -> onCancel()
                Phase.DONE      -> onClose()
                Phase.SENDING   -> Unit   // 送信中は閉じない
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        // The effect is keyed on Unit, so it runs once when the dialog enters composition and not
        // on each state change. The object it returns is what Compose disposes when the dialog
        // leaves composition.
        val view = LocalView.current
        DisposableEffect(Unit) {
            view.keepScreenOn = true
            KeepScreenOnDisposable(view)
        }

        // This is recomputed on every recomposition from the chosen button. The countdown
        // background, the progress header and the cancel button's text colour therefore always
        // match that button.
        val accent = Color(state.button.colorArgb)
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            SendingDialogContent(state, recipientCount, accent, onCancel, onClose, onShare)
        }
    }
}

/** 全画面カウントダウン。ボタン色で塗り潰し、最下部のボタンで中止できる。 */
@Composable
internal fun Countdown(state: SendState, recipientCount: Int, accent: Color, onCancel: () -> Unit) {
    // The background is applied before systemBarsPadding, so the colour fills behind the bars
    // while the content stays clear of them. SpaceBetween puts the title block at the top, the
    // number in the middle and the cancel button at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(accent)
            .systemBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            if (state.test) {
                Text("テスト送信", color = Color.White, fontSize = 18.sp)
            }
            Text(
                state.button.label,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            // The count is shown as given; for example, 3 gives 3人に送信します. A value of 0 is shown
            // the same way.
            Text("${recipientCount}人に送信します", color = Color.White, fontSize = 16.sp)
        }

        // 大きなカウントダウン表示
        Text(
            state.countdown.toString(),
            color = Color.White,
            fontSize = 140.sp,
            fontWeight = FontWeight.Black
        )

        // A white container with accent-coloured text inverts the scheme, so the button stands out
        // on the accent background. Tapping it calls onCancel, which is the same path the back key
        // takes in COUNTDOWN.
        Button(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            shape = RoundedCornerShape(36.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = accent)
        ) { Text("cancel", fontSize = 22.sp) }
    }
}

/** 送信開始後の進捗画面。手順ごとにアイコン＋状態＋詳細、撮影写真を追記表示。 */
@Composable
internal fun Progress(state: SendState, accent: Color, onClose: () -> Unit, onShare: () -> Unit) {
    // This flag chooses the header text and whether the share and close buttons appear. In SENDING
    // neither button is drawn, and the back key is ignored as well.
    val done = state.phase == Phase.DONE
    // The whole column scrolls vertically, because steps, photos and message together can be
    // taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(accent)
                .padding(16.dp)
        ) {
            Column {
                Text(
                    text = if (done) "送信処理が完了しました" else "送信しています…",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    text = (if (state.test) "［テスト］" else "") + state.button.label,
                    color = Color.White.copy(alpha = 0.9f)
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // 全手順を順に表示
        StepKey.entries.forEach { key ->
            val step = state.steps[key] ?: return@forEach
            // Rows follow the declaration order of StepKey.entries, not the order of the map. A
            // key with no entry in state.steps is skipped by return@forEach, which ends only that
            // lambda call, like continue.
            StepRow(title = key.title, status = step.status, detail = step.detail)
            Spacer(Modifier.height(10.dp))
        }

        // Photos appear in a single row in list order, 8dp apart. Each one loads on its own.
        if (state.photos.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                state.photos.forEach { Thumb(it) }
            }
        }

        // A message that is empty or only whitespace hides the whole section, including its label.
        if (state.messageText.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text("送信内容", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text(
                    text = state.messageText,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The share and close buttons exist only in DONE. The close button and the back key both
        // end in onClose.
        if (done) {
            Spacer(Modifier.height(20.dp))
            Button(onClick = onShare, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text("送信時刻を共有")
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("閉じる")
            }
        }
    }
}

@Composable
private fun StepRow(title: String, status: StepStatus, detail: String) {
    // Top alignment keeps the icon level with the title when the detail text wraps onto more
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 28dp box holds either the 22dp spinner or a 24dp dot, so titles line up
        // whatever the status is. Each finished status has its own dot colour and glyph, while
        // WAITING draws an empty, lighter dot.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            when (status) {
                StepStatus.RUNNING -> CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 3.dp)
                StepStatus.OK      -> StatusDot(Color(0xFF2E7D32)) { Text("✓", color = Color.White) }
                StepStatus.FAILED  -> StatusDot(Color(0xFFC62828)) { Text("!", color = Color.White) }
                StepStatus.SKIPPED -> StatusDot(Color(0xFF9E9E9E)) { Text("—", color = Color.White) }
                StepStatus.WAITING -> StatusDot(Color(0xFFBDBDBD)) { }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontWeight = FontWeight.Bold)
            // A blank detail adds no second line, so the row shrinks to the title height.
            if (detail.isNotBlank()) {
                Text(detail, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun StatusDot(color: Color, content: @Composable () -> Unit) {
    // Clipping before the background makes the fill circular rather than square.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun Thumb(file: File) {
    // 画像は IO スレッドで読み込む
    val bmp by produceState<ImageBitmap?>(null, file) {
        // decodeThumbnail returns null for a missing or undecodable file, so the box stays an empty
        // placeholder. The load restarts when file changes and is cancelled when the thumbnail
        // leaves composition.
        value = withContext(Dispatchers.IO) { decodeThumbnail(file) }
    }
    // The fixed 110dp box with a surfaceVariant background is shown at full size before the bitmap
    // arrives, so the row does not shift when loading finishes. Crop fills the square and trims
    // the longer side of the image.
    Box(
        modifier = Modifier
            .size(110.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        bmp?.let {
            Image(
                bitmap = it,
                contentDescription = "撮影した写真",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
