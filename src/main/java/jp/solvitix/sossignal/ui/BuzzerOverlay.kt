/*
 * Shows a full-screen dialog that cannot be dismissed and flashes while a buzzer is active,
 * calling onStop when the bottom button is pressed. A coroutine toggles a shared flash state,
 * which drives both the background color and the heading text colors, so they always switch
 * together. The screen is kept on for as long as the dialog is shown.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

@Composable
fun BuzzerOverlay(onStop: () -> Unit) {
    // Back press and outside taps are disabled and onDismissRequest does nothing, so the button is
    // the only exit; usePlatformDefaultWidth = false lets the dialog fill the whole screen.
    Dialog(onDismissRequest = { /* non-dismissable */ }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        val v = LocalView.current
        // keepScreenOn is set on the dialog's view when it enters composition and cleared on
        // dispose, so the display may sleep again once the overlay is removed.
        DisposableEffect(Unit) { v.keepScreenOn = true; onDispose { v.keepScreenOn = false } }
        // 点滅状態（背景色と文字色を交互に切り替える）
        val flash = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // The loop ends only when the dialog leaves composition and the LaunchedEffect is
            // cancelled; at 90 ms per toggle a full two-color cycle takes 180 ms, about 11
            // switches a second.
            while (true) { flash.value = !flash.value; delay(90) }
        }
        // SpaceBetween pushes the spacer to the top and the button to the bottom, with the text
        // block between them.
        Column(
            modifier = Modifier.fillMaxSize().background(if (flash.value) Color(0xFFFFEB3B) else Color(0xFFD50000)).systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The text color is picked opposite the background, black on the flash fill and
                // white on the other, to keep contrast on both frames.
                Text("防犯ブザー", color = if (flash.value) Color.Black else Color.White, fontSize = 48.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                Text("作動中", color = if (flash.value) Color.Black else Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            // onStop is passed straight through and the overlay never hides itself, so the caller
            // must remove it from composition.
            Button(
                onClick = onStop,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth().height(80.dp),
                shape = RoundedCornerShape(40.dp)
            ) {
                Text("作動中", fontSize = 35.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
    }
}
