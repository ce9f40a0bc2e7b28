/*
 * Shows a full-screen screen for tuning fall-detection sensitivity against real sensor readings.
 * FallCalibrationDialog owns an ImpactProbe for as long as it is shown, collects its live G, peak
 * and recorded-event flows, and gets the detection threshold and the hard-impact threshold from
 * the given level through FallDetector. The level is not stored here: it comes in as a parameter
 * and each slider change goes out through onLevelChange, so the caller must pass the new value
 * back in before the meter, badges and advice move. Each recorded event is judged with
 * FallDetector.wouldDetect at the current threshold. The private helpers search the level range
 * for advice on the selected record and draw the meter, legends and rows.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.fall.FallDetector
import jp.solvitix.sossignal.fall.FallMonitor
import jp.solvitix.sossignal.fall.ImpactEvent
import jp.solvitix.sossignal.fall.ImpactProbe
import kotlin.math.roundToInt

/**
 * 転倒検出の感度キャリブレーション（全画面ダイアログ）:
 *  - 実センサのG（現在値とピーク）を棒メーターでライブ表示する。
 *  - 記録した衝撃ごとに、現在の感度で検出されるかを表示する。
 *  - 選択した記録について、検出させる／無視させる感度レベルの目安を示す。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FallCalibrationDialog(
    level: Int,
    onLevelChange: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the Surface below fill the whole window instead
    // of a narrow centred box; back or an outside tap calls onClose, the same as the top-bar
    // button.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val context = LocalContext.current
        // The view is captured so that keepScreenOn can be set on the dialog's own view while it
        // is shown.
        val view = LocalView.current
        // remember keeps one probe across recompositions, so the flows collected below and the
        // start and stop calls in the effect all act on the same instance; it is built on the
        // application context rather than the dialog's.
        val probe = remember { ImpactProbe(context.applicationContext) }

        // Keyed on Unit, so setup runs once when the dialog enters composition and onDispose
        // undoes each step when it leaves, however it is closed. The calibrating flag is raised
        // before the probe starts and lowered before it stops, and the screen stays on so readings
        // continue while the device is being dropped.
        DisposableEffect(Unit) {
            FallMonitor.calibrating = true
            view.keepScreenOn = true
            probe.start()
            onDispose {
                FallMonitor.calibrating = false
                probe.stop()
                view.keepScreenOn = false
            }
        }

        // Each new value causes recomposition, so the numbers, the bar and the list follow the
        // probe's flows as they change.
        val current by probe.currentG.collectAsState()
        val peak by probe.peakG.collectAsState()
        val events by probe.events.collectAsState()

        // Recomputed on every recomposition from the level parameter, so a slider change moves the
        // threshold line, the legend values and every record's badge together.
        val threshold = FallDetector.levelToG(level)
        // センサ可動域内の「しっかり落下」相当しきい値
        val hard = FallDetector.hardImpactG(threshold, probe.maxRange)

        // Only the id is held; the event itself is looked up again on each recomposition so it
        // always reflects the latest list.
        val selectedId = remember { mutableStateOf<Long?>(null) }
        val selectionNotice = remember { mutableStateOf("") }
        // 初回だけ最新の提出を選択。以降は一覧から選んだ提出を固定し、新着で差し替えない。
        LaunchedEffect(events.firstOrNull()?.id) {
            // The effect key is the id of the list head, so this body runs again only when a new
            // record takes the head or the list becomes empty; an empty list clears both the
            // selection and any notice.
            if (events.isEmpty()) {
                selectedId.value = null
                selectionNotice.value = ""
                return@LaunchedEffect
            }
            // No selection yet, as on first open or after the list was emptied: take the head
            // record.
            if (selectedId.value == null) {
                selectedId.value = events.first().id
                return@LaunchedEffect
            }
            // Reached only when a selection exists and the head changed; the selection is kept as
            // long as its id is still in the list.
            val stillExists = events.any { it.id == selectedId.value }
            if (!stillExists) {
                /*
                 * 履歴の上限で選択中の古い提出が消えた場合だけ、隠れた別データへ黙って移らないよう
                 * 最新の提出へ戻し、その事実を表示する。通常の新着では既存の選択を維持する。
                 */
                selectedId.value = events.first().id
                // The notice is not cleared when another row is picked later; it stays until the
                // list becomes empty.
                selectionNotice.value = "保持件数を超えたため、選択を最新の提出に戻しました。"
            }
        }
        // Null when nothing is selected, or for a moment when the selected id has left the list
        // before the effect above has run; the advice card is then hidden.
        val selectedEvent = selectedId.value?.let { id -> events.find { it.id == id } }

        // The Surface paints the background over the full window because the dialog has no
        // platform frame of its own.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            Column {
                TopAppBar(
                    title = { Text("転倒検出の感度の調整") },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    ),
                    actions = {
                        TextButton(onClick = onClose) {
                            Text(
                                "保存・戻る",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    },
                )

                // The whole body scrolls as one column, which is why the lazy list inside it must
                // have a bounded height.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        Text(
                            "赤い表示が＝検出、それ以外が≦無視を表します。\n" +
                                "今の落下検出のしきい値は「赤い線」。これ以上で検出。\n" +
                                "赤い点線は「しっかり落下」相当。これ以上で危険度の高い転倒として扱います。",
                            modifier = Modifier.padding(12.dp),
                        )
                    }

                    // 感度レベルの調整
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("落下検出", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            }
                            Text(
                                "端末の落下・転倒を検知します。\n" +
                                    "端末は床と同じ高さに同時落下するため個人差にかかわらずわずかな無重力演出を経るので基本的に誤検出は少ないですが、OFFに設定すると完全に転倒の悪戯には関知しなくなります。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                "判定は 重力のかからない状態が数値に従いどれだけ続くか・最大の衝撃（床・靴履きで様々であることに対応可能な絶対値。何㎏から無音落下で加速中に測定しても同じ値になります）の両方を結果属性とします。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                "スライダーの高低がわからない場合は ONにして矢印が一致した提出の属性を読み取り\n「タラタラ遅い落下（弱い轟音で機器がバウンドしている）など」の条件結果であれば矢印を下げ、\n「急激な落下（不快な轟音で衝撃の瞬間に一度バウンドしている）」であれば矢印を上げると良いです。",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The slider only reports a new level; what it shows is the level
                            // passed in, so the caller's state decides the displayed value.
                            LevelSlider(
                                level = level,
                                onLevelChange = onLevelChange,
                            )
                        }
                    }

                    Text("🎯 しきい値メーター", fontWeight = FontWeight.Bold)
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // Both readings are printed with two decimals, so a current value of
                            // 1.234 appears as 1.23.
                            Text("G = ${"%.2f".format(current)}  / ピーク G = ${"%.2f".format(peak)}")
                            Spacer(Modifier.height(6.dp))
                            // current and peak come from the probe while both lines come from the
                            // level, so a live impact can be compared with the line the current
                            // level sets.
                            ImpactMeter(
                                current = current,
                                peak = peak,
                                thresholdG = threshold,
                                hardG = hard,
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Solid stands for the detection threshold and dashed for the
                                // hard-impact threshold, matching the two lines drawn on the
                                // meter.
                                LegendRow(solid = true, text = "落下検出ON： ${"%.2f".format(threshold)}以上")
                                LegendRow(solid = false, text = "しっかり落下： ${"%.2f".format(hard)}以上")
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                DotLegend(Color(0xFF2E7D32), "静止")
                                DotLegend(Color(0xFFEF6C00), "加速中")
                                DotLegend(Color(0xFFD50000), "しっかり落下")
                                DotLegend(MaterialTheme.colorScheme.primary, "落下検出ON")
                                DotLegend(MaterialTheme.colorScheme.secondary, "落下検出OFF")
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "感度による落下検出計測がどう作用するかはこの下の同時落下演習で確認・選択してください",
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }

                    Text("🎯 同時落下の記録", fontWeight = FontWeight.Bold)
                    // With no records the list is replaced by a hint, and the selection effect has
                    // already cleared selectedId.
                    if (events.isEmpty()) {
                        Text(
                            "『同時落下をモニターで記録』を使ってください。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        val listState = rememberLazyListState()
                        // heightIn caps the list at 560 dp; a lazy list of unbounded height inside
                        // the verticalScroll column fails at layout, so this cap is what lets the
                        // two nest.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Keying items by id keeps each row tied to its record when records
                            // are added or dropped.
                            items(items = events, key = { it.id }) { e ->
                                val number = events.indexOfFirst { it.id == e.id } + 1
                                // number is the row's 1-based position in the current list, found
                                // by id, so it shifts as the list changes: if a record is added at
                                // the head, the row shown as #1 becomes #2. detected is evaluated
                                // again with the current threshold and the probe's maxRange on
                                // every recomposition.
                                EventRow(
                                    number = number,
                                    event = e,
                                    detected = FallDetector.wouldDetect(e.peakG, e.afterFreeFall, threshold, probe.maxRange),
                                    selected = e.id == selectedId.value,
                                    onClick = { selectedId.value = e.id },
                                )
                            }
                        }
                    }
                    // The notice set by the selection effect is shown under the list.
                    if (selectionNotice.value.isNotEmpty()) {
                        Text(selectionNotice.value, style = MaterialTheme.typography.bodySmall)
                    }

                    if (selectedEvent != null) {
                        // 選択した記録に対する感度の目安を直接提案する
                        val best = levelToDetect(selectedEvent, probe.maxRange)
                        // The 10 percent margins push the advice clear of the threshold: a best
                        // level still detects an impact 10 percent weaker than the record, and a
                        // safe level still ignores one 10 percent stronger.
                        val safe = levelToIgnore(selectedEvent, probe.maxRange)
                        Card(
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                        ) {
                            // A null best or safe is printed as level 0; the current level and its
                            // threshold in G close the text for comparison.
                            Text(
                                "選択した記録の属性［ピーク=${gText(selectedEvent.peakG)} / " +
                                    "${if (selectedEvent.afterFreeFall) "落下あり" else "落下なし"}］\n" +
                                    "目安：落下を検知させるには感度レベル **${best?.let { "「$it 以上」" } ?: "0（ONでは誤報になる）"}** / " +
                                    "誤報を防ぐには **感度レベル「${safe?.let { "$it 以下" } ?: "0"}」**\n" +
                                    "現在は **「$level」**（実G相当 ${"%.2f".format(threshold)}）",
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                    // The trailing space keeps the last card off the bottom edge when scrolled to
                    // the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** 1 から順に、ピークを1割下げても検出される最初の感度レベル。無ければ null。 */
private fun levelToDetect(e: ImpactEvent, maxRange: Float): Int? =
    (AppSettings.FALL_LEVEL_MIN..AppSettings.FALL_LEVEL_MAX).firstOrNull { l ->
        FallDetector.wouldDetect(e.peakG * 0.9f, e.afterFreeFall, FallDetector.levelToG(l), maxRange)
    }

/** 10 から順に、ピークを1割上げても検出されない最初の感度レベル。無ければ null。 */
private fun levelToIgnore(e: ImpactEvent, maxRange: Float): Int? =
    (AppSettings.FALL_LEVEL_MAX downTo AppSettings.FALL_LEVEL_MIN).firstOrNull { l ->
        !FallDetector.wouldDetect(e.peakG * 1.1f, e.afterFreeFall, FallDetector.levelToG(l), maxRange)
    }

/**
 * Full-scale value of the meter in G; readings above it are pinned to the right edge.
 */
private const val SCALE_G = 8f
/**
 * The same red is used for the meter's threshold lines, the legend samples and the detected badge,
 * linking the red line to the red badge.
 */
private val DETECT_RED = Color(0xFFE53935)
private val SAFE_GREEN = Color(0xFF43A047)
private val WARN_ORANGE = Color(0xFFFB8C00)

/** 現在値の棒・ピーク線・しきい値（実線）と「しっかり落下」しきい値（点線）を描くメーター。 */
@Composable
private fun ImpactMeter(current: Float, peak: Float, thresholdG: Float, hardG: Float) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val ink = MaterialTheme.colorScheme.onSurface
    // x maps a G value to pixels with SCALE_G at full width, clamped to the edges: on an 800 px
    // wide canvas 2 G lands at 200 px, and 8 G or more sits at 800 px.
    Canvas(modifier = Modifier.fillMaxWidth().height(48.dp)) {
        // G 値を 0〜SCALE_G の範囲でメーター上の x 座標に換算する
        fun x(g: Float): Float = size.width * (g / SCALE_G).coerceIn(0f, 1f)

        val h = size.height
        val r = CornerRadius(12.dp.toPx())
        // Drawing order sets stacking: the track, then the value bar, then the peak line, then
        // both threshold lines on top.
        drawRoundRect(color = track, cornerRadius = r)
        drawRoundRect(
            color = when {
                // when takes the first match, so the hard threshold is tested first: with a
                // threshold of 2 G and a hard threshold of 4 G, a reading of 5 is red, 3 is orange
                // and 1 is green.
                current >= hardG -> DETECT_RED
                current >= thresholdG -> WARN_ORANGE
                else -> SAFE_GREEN
            },
            size = Size(x(current), h),
            cornerRadius = r,
        )
        // The peak mark spans the bar's height in the onSurface colour, so it stays visible over
        // both track and bar.
        drawLine(
            color = ink,
            start = Offset(x(peak), 0f),
            end = Offset(x(peak), h),
            strokeWidth = 3.dp.toPx(),
        )
        // The threshold lines extend 4 px above and below the canvas so they stick out past the
        // bar; a Canvas draws outside its bounds unless it is clipped.
        drawLine(
            color = DETECT_RED,
            start = Offset(x(thresholdG), -4f),
            end = Offset(x(thresholdG), h + 4f),
            strokeWidth = 3.dp.toPx(),
        )
        // Same x mapping as the solid line, dashed 10 px on and 8 px off.
        drawLine(
            color = DETECT_RED,
            start = Offset(x(hardG), -4f),
            end = Offset(x(hardG), h + 4f),
            strokeWidth = 3.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
        )
    }
}

/**
 * Short sample of a threshold line, solid or dashed as on the meter, followed by its label.
 */
@Composable
private fun LegendRow(solid: Boolean, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(modifier = Modifier.size(24.dp, 12.dp)) {
            drawLine(
                color = DETECT_RED,
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = 3.dp.toPx(),
                pathEffect = if (solid) null else PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 12.sp)
    }
}

/**
 * One tappable record row: the peak and whether it followed free fall on the left, and a badge on
 * the right that turns red with white text when the record is detected at the current threshold.
 */
@Composable
private fun EventRow(number: Int, event: ImpactEvent, detected: Boolean, selected: Boolean, onClick: () -> Unit) {
    // Only the selected row gets a 2 dp primary border; the selection itself lives in the caller
    // and changes through onClick.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "#$number  ${gText(event.peakG)}",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (event.afterFreeFall) "落下あり" else "落下なし（振る・ぶつける など）",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val shape = RoundedCornerShape(16.dp)
            val container = if (detected) DETECT_RED else MaterialTheme.colorScheme.surfaceVariant
            val content = if (detected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
            Surface(
                shape = shape,
                color = container,
                contentColor = content,
            ) {
                Text(
                    if (detected) "＝検出" else "≦無視",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/** 感度レベル 1〜10 のスライダー。値が変わったときだけ onLevelChange を呼ぶ。 */
@Composable
private fun LevelSlider(level: Int, onLevelChange: (Int) -> Unit) {
    Column {
        Text("感度レベル $level（${gText(FallDetector.levelToG(level))} 以上で検出）", fontWeight = FontWeight.Bold)
        // steps counts the stops between the two ends, so for a range of 1 to 10, as the labels
        // below read, it is 8 and the thumb snaps to ten positions. The raw value is rounded and
        // passed on only when it differs from level, so dragging within one stop sends no repeated
        // calls: 4.4 rounds to 4 and is dropped while level is 4.
        Slider(
            value = level.toFloat(),
            onValueChange = { v -> v.roundToInt().let { if (it != level) onLevelChange(it) } },
            valueRange = AppSettings.FALL_LEVEL_MIN.toFloat()..AppSettings.FALL_LEVEL_MAX.toFloat(),
            // One stop per level between the two ends.
            steps = AppSettings.FALL_LEVEL_MAX - AppSettings.FALL_LEVEL_MIN - 1,
            colors = SliderDefaults.colors(thumbColor = levelColor(level), activeTrackColor = levelColor(level)),
        )
        // These end labels are fixed text, not read from the AppSettings bounds used by the
        // slider.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("1 LOW", fontSize = 11.sp)
            Text("10 MAX", fontSize = 11.sp)
        }
    }
}

/** 凡例の色の点と、その名前。 */
@Composable
private fun DotLegend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp Spacer clipped to a circle and filled with the colour forms the dot; it has no
        // content of its own.
        Spacer(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 11.sp)
    }
}
