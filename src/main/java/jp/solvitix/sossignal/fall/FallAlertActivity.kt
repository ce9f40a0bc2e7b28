package jp.solvitix.sossignal.fall

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.solvitix.sossignal.ui.SosTheme

/**
 * 衝撃検知のカウントダウン画面。ロック画面の上にも出て画面を点ける。FallMonitor.state に従い、
 * カウントダウン（解除／すぐに通報）→ 送信中 → 結果を表示し、Idle になったら閉じる。
 */
class FallAlertActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 以降はマニフェストの showWhenLocked / turnScreenOn が効く。
        if (Build.VERSION.SDK_INT < 27) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContent {
            SosTheme {
                val state by FallMonitor.state.collectAsState()
                LaunchedEffect(state) { if (state is FallState.Idle) finish() }
                when (val s = state) {
                    is FallState.Countdown -> AlertScreen(Color(0xFFC62828), s.test, "強い衝撃を検知しました") {
                        Text("${s.remaining}", color = Color.White, fontSize = 120.sp, fontWeight = FontWeight.Black)
                        Text("あと${s.remaining}秒（${s.total}秒）で自動通報します", color = Color.White, textAlign = TextAlign.Center)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            AlertButton("大丈夫です（送信しない）", Color.White, Color(0xFFC62828)) {
                                FallDetectService.cancelAlert(this@FallAlertActivity)
                            }
                            AlertButton("すぐに通報", Color.Black, Color.White) {
                                FallDetectService.sendNow(this@FallAlertActivity)
                            }
                        }
                    }
                    is FallState.Sending -> AlertScreen(Color(0xFF455A64), s.test, "自動通報を送信しています…") {
                        CircularProgressIndicator(color = Color.White)
                    }
                    is FallState.Done -> AlertScreen(
                        if (s.ok) Color(0xFF2E7D32) else Color(0xFF6D3A00), s.test,
                        if (s.ok) "自動通報を送信しました" else "自動通報を送信できませんでした",
                    ) {
                        Text(s.summary, color = Color.White)
                        AlertButton("閉じる", Color.White, Color.Black) { FallMonitor.reset() }
                    }
                    FallState.Idle -> Unit
                }
            }
        }
    }
}

@Composable
private fun AlertScreen(background: Color, test: Boolean, title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(background).systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        if (test) Text("テスト", color = Color.White, fontSize = 18.sp)
        Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        content()
    }
}

@Composable
private fun AlertButton(text: String, container: Color, content: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(72.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
    ) { Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
}
