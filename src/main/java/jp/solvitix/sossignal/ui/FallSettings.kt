/*
 * Renders the fall-detection settings section as one composable that reads from and writes back to
 * SosViewModel. Each control builds a modified copy of the current settings and passes it to
 * updateSettings. A resume counter, driven by lifecycle events and by the permission prompt's
 * result, forces the three permission checks to be recomputed when the user comes back from a
 * system screen. When detection is on and any check fails, a notice lists only the missing items,
 * with buttons that open the matching request or settings screen.
 */
package jp.solvitix.sossignal.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import jp.solvitix.sossignal.SosViewModel
import jp.solvitix.sossignal.core.Perms
import jp.solvitix.sossignal.data.AppSettings

/**
 * 転倒・落下検知の通報設定。スマホが落下・転倒などで強い衝撃を受けると、
 * アラーム音とカウントダウンが始まり、ユーザーが猶予時間内に解除しなければ
 * 登録した全員へ位置情報付きで自動通報します。
 */
@Composable
fun FallSettings(vm: SosViewModel) {
    val s = vm.settings
    val context = LocalContext.current
    // 設定画面から権限画面へ飛んで戻ったとき（ON_RESUME）に権限状態を再取得させる用のカウンタ。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Incrementing this counter is the only thing that makes the permission checks below run
    // again, because each of their remember calls is keyed on it.
    val resumeTick = remember { mutableIntStateOf(0) }
    // The effect is keyed on the lifecycle owner, so the observer is re-registered if the owner
    // changes. onDispose removes it so it does not outlive this composable.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) resumeTick.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // 自動通報に必要な権限が揃っているかを見て、どれか1つでも欠けている時にだけ、
    // 何をすれば直るかを具体的に示した通知を後段で出す。
    val notifGranted = remember(resumeTick.intValue) { Perms.hasNotifications(context) }
    // Each check runs once per counter value. For example, returning from the battery screen fires
    // ON_RESUME, which moves the counter from 2 to 3, so all three flags are read again.
    val fullScreenOk = remember(resumeTick.intValue) { Perms.canFullScreen(context) }
    val batteryGranted = remember(resumeTick.intValue) { Perms.ignoresBatteryOptimization(context) }
    // The result callback ignores the granted flag and only bumps the counter, so notifGranted is
    // re-read through Perms instead.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { resumeTick.intValue++ }
    // The message is held in local state so typing updates the field at once. Its remember has no
    // key, so it is seeded from the stored message only when first composed.
    var msg by remember { mutableStateOf(s.fallMessage) }
    // 感度（FallLevel）の試し振りダイアログ。
    var calibrating by remember { mutableStateOf(false) }
    if (calibrating) {
        // The dialog reads vm.settings instead of the captured s, so it builds its copy from
        // whatever settings the view model holds when the level changes.
        FallCalibrationDialog(
            level = vm.settings.fallLevel,
            onLevelChange = { vm.updateSettings(vm.settings.copy(fallLevel = it)) },
            onClose = { calibrating = false },
        )
    }

    Text(
        "スマホが落下・転倒などで強い衝撃を受けると、アラーム音とカウントダウンが始まります。" +
            "時間内に「大丈夫です」を押さなければ、登録した全員へ位置情報付きで自動通報します。" +
            "アプリを閉じていても、画面が消えていても動作します。",
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("衝撃検知で自動通報する", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // Switching on requests the notification permission only on API 33 and later, and only
        // when it is missing. The new setting is saved in the same call without waiting for the
        // answer.
        Switch(
            checked = s.fallEnabled,
            onCheckedChange = {
                if (it && !notifGranted && Build.VERSION.SDK_INT >= 33)
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                vm.updateSettings(s.copy(fallEnabled = it))
            },
        )
    }

    Spacer(Modifier.height(8.dp))
    Text("自動通報までの時間（この間に解除できます）", style = MaterialTheme.typography.labelLarge)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one chip per allowed countdown. The label shows seconds below 60 and minutes
        // otherwise, so 30 shows 30秒 and 120 shows 2分.
        AppSettings.FALL_COUNTDOWN_CHOICES.forEach { sec ->
            val on = s.fallCountdownSec == sec
            FilterChip(
                selected = on,
                onClick = { vm.updateSettings(s.copy(fallCountdownSec = sec)) },
                label = {
                    Text(
                        if (sec < 60) "${sec}秒"
                        else "${sec / 60}分",
                    )
                },
            )
        }
    }

    // 感度（MAX〜LOW）の調整。
    Spacer(Modifier.height(8.dp))
    Text("検知の感度", style = MaterialTheme.typography.labelLarge)
    FallLevelIndicator(
        level = s.fallLevel,
        onLevelChange = { vm.updateSettings(s.copy(fallLevel = it)) },
    )
    Text(
        "MAXに近いほど小さな衝撃でも反応します。普段の持ち歩きで誤って検知する場合はLOW側へ下げてください。",
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(4.dp))
    Button(onClick = { calibrating = true }, modifier = Modifier.fillMaxWidth()) {
        Text("試し振り（検知の目安を見る・出張持ち歩きなどに便利）")
    }

    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = msg,
        onValueChange = { msg = it; vm.updateSettings(s.copy(fallMessage = it)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("通報メッセージ") },
        minLines = 3,
    )
    // The local field and the stored message are both set to the default, so they stay equal.
    TextButton(
        onClick = {
            msg = AppSettings.DEFAULT_FALL_MESSAGE
            vm.updateSettings(s.copy(fallMessage = msg))
        },
    ) { Text("文面を既定に戻す") }

    // 検知がONで権限が欠けているときだけ、足りない設定と設定画面への導線を出す。
    if (s.fallEnabled && (!notifGranted || !fullScreenOk || !batteryGranted)) {
        Spacer(Modifier.height(4.dp))
        Notice(
            buildString {
                // The text adds one line per failed check. With only battery optimization missing,
                // it is the header followed by the single 電池 line.
                append("確実に動作させるため、次の設定をしてください。")
                if (!notifGranted) append("\n・通知を許可する")
                if (!fullScreenOk) append("\n・ロック画面に全画面表示を許可する")
                if (!batteryGranted) append("\n・電池の最適化の対象外にする")
            },
        ) {
            Column(horizontalAlignment = Alignment.End) {
                // The click sends the request only on API 33 and later.
                if (!notifGranted) TextButton(onClick = {
                    if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text("通知を許可する") }
                // This button appears only on API 34 and later. On older versions the full-screen
                // item can still be listed in the text, but it gets no button.
                if (!fullScreenOk && Build.VERSION.SDK_INT >= 34) TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    },
                ) { Text("全画面表示を許可する") }
                // This opens the system-wide battery optimization list rather than a screen scoped
                // to this package.
                if (!batteryGranted) TextButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }) { Text("電池の設定を開く") }
            }
        }
    }

    Spacer(Modifier.height(8.dp))
    // The button is enabled only while at least one contact is registered.
    OutlinedButton(
        onClick = { vm.simulateFall() },
        modifier = Modifier.fillMaxWidth(),
        enabled = vm.contacts.isNotEmpty(),
    ) { Text("落下をテスト検知する") }
    Text(
        "スマホを落とさずに検知時の動作を確認できます。解除しないと「テスト」と明記した通報が全員に届きます。",
        style = MaterialTheme.typography.bodySmall,
    )
}
