/*
 * Builds the app's root Compose screen. A scaffold's bottom bar switches among four tab screens,
 * and overlays sit on top, driven by shared state flows. The list of missing permissions and the
 * location on/off flag are kept as local state. They are refreshed after the permission launcher
 * returns and on every ON_RESUME, then passed to the home screen. Sends go through the view model
 * with the lifecycle owner, and its sendState flow drives a progress dialog whose share action
 * calls shareResult.
 */
package jp.solvitix.sossignal.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import jp.solvitix.sossignal.SendState
import jp.solvitix.sossignal.SosViewModel
import jp.solvitix.sossignal.core.Buzzer
import jp.solvitix.sossignal.core.Perms
import jp.solvitix.sossignal.fall.FallAlertActivity
import jp.solvitix.sossignal.fall.FallDetectService
import jp.solvitix.sossignal.fall.FallMonitor
import jp.solvitix.sossignal.fall.FallState

/**
 * A tab's position in this list is its value of `tab`, and the when branches and the
 * onGoContacts/onGoButtons callbacks use the literal indexes 0 to 3, so reordering this list means
 * updating those too.
 */
private val tabs = listOf(
    Tab("緊急送信", Icons.Filled.Warning),
    Tab("ボタン", Icons.Filled.Notifications),
    Tab("連絡先", Icons.Filled.Person),
    Tab("設定", Icons.Filled.Settings),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SosApp(vm: SosViewModel, owner: LifecycleOwner) {
    val context = LocalContext.current
    // rememberSaveable keeps the selected tab across activity recreation; the plain remember
    // values below are recomputed instead, and ON_RESUME refreshes them anyway.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var missing by remember { mutableStateOf(Perms.missingLabels(context)) }
    var locationOn by remember { mutableStateOf(vm.isLocationEnabled) }

    // The callback ignores the result map and asks the system again, so `missing` reflects the
    // real grant state rather than just what the dialog returned.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { missing = Perms.missingLabels(context) }

    // 初回に権限を一括リクエスト
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when SosApp enters composition; a denied request is not
        // repeated automatically, only through onRequestPerms.
        if (missing.isNotEmpty()) permLauncher.launch(Perms.REQUIRED)
    }

    // 前面復帰時に再チェック
    DisposableEffect(owner) {
        // ON_RESUME also fires on return from system settings or the permission dialog, which is
        // how changes made outside the app are picked up. FallDetectService.start is called on
        // every resume while fallEnabled is true.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                missing = Perms.missingLabels(context)
                locationOn = vm.isLocationEnabled
                // 落下アラートが ON なら監視サービスを起動
                if (vm.settings.fallEnabled) FallDetectService.start(context)
            }
        }
        owner.lifecycle.addObserver(obs)
        // Keyed on owner, so a new owner first removes the observer from the old lifecycle.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = { Text(tabs[tab].label) }) },
        bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(t.icon, contentDescription = t.label) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                0 -> HomeScreen(
                    vm = vm,
                    missing = missing,
                    locationOn = locationOn,
                    onRequestPerms = { permLauncher.launch(Perms.REQUIRED) },
                    onOpenAppSettings = { openAppSettings(context) },
                    onOpenLocationSettings = { context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) },
                    onGoContacts = { tab = 2 },
                    onGoButtons = { tab = 1 },
                    onTestAlarm = { Buzzer.start(context) },
                    onSend = { vm.startSend(it, owner) },
                )
                1 -> ButtonsScreen(vm)
                2 -> ContactsScreen(vm)
                // This path always sends with test = true.
                3 -> SettingsScreen(vm, onSendNow = { vm.startSend(it, owner, test = true) })
            }
        }
    }

    // 転倒検知のカウントダウン中、前面にいれば確認画面を起動
    val fallState = FallMonitor.state.collectAsState().value
    // The key is the boolean, not the state, so changes between Countdown values keep the key true
    // and do not launch the activity again; it restarts only when a countdown begins or ends.
    LaunchedEffect(fallState is FallState.Countdown) {
        if (fallState is FallState.Countdown &&
            owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Any failure to start the activity is swallowed so it cannot crash composition.
            runCatching {
                context.startActivity(
                    Intent(context, FallAlertActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    // ブザー鳴動中は停止用オーバーレイを表示
    val buzzerOn by Buzzer.on.collectAsState()
    // Declared after the Scaffold, so the overlay is drawn above it.
    if (buzzerOn) BuzzerOverlay(onStop = { Buzzer.stop(context) })

    // 送信進捗ダイアログ
    val sendState = vm.sendState.collectAsState().value
    // The dialog exists only while sendState is non-null; recipientCount is recomputed on each
    // recomposition.
    sendState?.let { s ->
        SendingDialog(
            state = s,
            recipientCount = vm.recipientsFor(s.button).size,
            onCancel = { vm.cancelSend() },
            onClose = { vm.dismiss() },
            onShare = { shareResult(context, s) },
        )
    }
}

private fun openAppSettings(context: Context) {
    // The package: URI opens this app's own details page, where permanently denied permissions can
    // be granted by hand.
    context.startActivity(
        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    )
}

/** 送信結果を共有メニューへ。写真があれば FileProvider で添付。 */
fun shareResult(context: Context, s: SendState) {
    // getUriForFile throws IllegalArgumentException unless a FileProvider is registered under
    // exactly this authority.
    val authority = "${context.packageName}.fileprovider"
    // Photo files that no longer exist are dropped: with 3 photos and one deleted, 2 URIs go into
    // ACTION_SEND_MULTIPLE; with none left, the plain-text branch is used.
    val uris = ArrayList(s.photos.filter { it.exists() }.map {
        FileProvider.getUriForFile(context, authority, it)
    })
    val intent = if (uris.isEmpty()) {
        Intent(Intent.ACTION_SEND).apply { type = "text/plain" }
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/jpeg"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // Without this flag the receiving app could not open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // The text and subject are set after the branch, so both intent kinds carry them.
    intent.putExtra(Intent.EXTRA_TEXT, s.messageText)
    intent.putExtra(Intent.EXTRA_SUBJECT, "【緊急SOS】${s.button.label}")
    context.startActivity(Intent.createChooser(intent, "写真と位置情報を送る"))
}
