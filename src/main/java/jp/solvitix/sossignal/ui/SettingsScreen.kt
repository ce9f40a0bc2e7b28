package jp.solvitix.sossignal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import jp.solvitix.sossignal.SosViewModel
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.data.SosButton

/** 設定タブ。変更はその場で保存する。 */
@Composable
fun SettingsScreen(vm: SosViewModel, onSendNow: (SosButton) -> Unit) {
    val s = vm.settings
    // 直前の変更が画面に反映される前でも上書きしないよう、常に最新の設定から作る。
    fun update(change: (AppSettings) -> AppSettings) = vm.updateSettings(change(vm.settings))
    var port by remember { mutableStateOf(s.smtpPort.toString()) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("送信", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            s.senderName, { v -> update { it.copy(senderName = v) } },
            label = { Text("送信者名") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Text("送信までのカウントダウン：${s.countdownSec}秒")
        Slider(
            value = s.countdownSec.toFloat(),
            onValueChange = { v -> update { it.copy(countdownSec = v.roundToInt()) } },
            valueRange = 0f..10f,
            steps = 9,
        )
        SwitchRow("周囲の写真を撮って送る", s.takePhoto) { v -> update { it.copy(takePhoto = v) } }
        SwitchRow("前面カメラでも撮る", s.useFrontCamera) { v -> update { it.copy(useFrontCamera = v) } }

        HorizontalDivider()
        Text("メール送信（SMTP）", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            s.smtpUser, { v -> update { it.copy(smtpUser = v.trim()) } },
            label = { Text("送信元メールアドレス") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            s.smtpPassword, { v -> update { it.copy(smtpPassword = v) } },
            label = { Text("パスワード（アプリパスワード）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        OutlinedTextField(
            s.smtpHost, { v -> update { it.copy(smtpHost = v.trim()) } },
            label = { Text("SMTPサーバー") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            port,
            { v ->
                port = v.filter { it.isDigit() }
                port.toIntOrNull()?.let { p -> update { it.copy(smtpPort = p) } }
            },
            label = { Text("ポート") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )

        HorizontalDivider()
        Text("転倒・落下検知", style = MaterialTheme.typography.titleMedium)
        FallSettings(vm)

        HorizontalDivider()
        Text("送信のテスト", style = MaterialTheme.typography.titleMedium)
        Text("選んだボタンを［テスト］と明記して送信します。", style = MaterialTheme.typography.bodySmall)
        vm.buttons.forEach { b ->
            OutlinedButton(onClick = { onSendNow(b) }, modifier = Modifier.fillMaxWidth()) {
                Text("「${b.label}」をテスト送信")
            }
        }
    }
}

/** 行全体で切り替わるスイッチ。 */
@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
