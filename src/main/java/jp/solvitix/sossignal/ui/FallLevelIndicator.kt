/*
 * Renders a fall-detection sensitivity selector made of a minus button, a row of tappable bars, a
 * plus button, LOW/MAX labels and a line stating the impact threshold. The composable holds no
 * state of its own. It draws the level it is given and reports each requested change through
 * onLevelChange, so the caller must store the new value for the display to move. Colours come from
 * levelColor, and the threshold text comes from FallDetector.levelToG formatted by gText.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.solvitix.sossignal.data.AppSettings
import jp.solvitix.sossignal.fall.FallDetector

/** レベルに応じた色（1 = 緩やか … 10 = 深刻）。緑→黄→赤のグラデーション。 */
fun levelColor(level: Int): Color {
    // Maps levels 1..10 onto t in 0..1. The first half blends green to yellow and the second
    // yellow to red: level 5 gives t≈0.44, about 89% of the way to yellow, and level 6 gives
    // t≈0.56, about 11% past yellow toward red.
    val t = (level - 1).toFloat() / 9
    val green = Color(0xFF43A047)
    val yellow = Color(0xFFFDD835)
    val red = Color(0xFFE53935)
    return if (t < 0.5f) lerp(green, yellow, 2f * t) else lerp(yellow, red, (t - 0.5f) * 2f)
}

/**
 * The fixed US locale keeps the decimal point a period whatever the device locale, so 1.5f prints
 * as "1.5G".
 */
fun gText(g: Float) = String.format(java.util.Locale.US, "%.1fG", g)

/**
 * 落下検知レベル（1〜10）を ± ボタン＋棒インジケータで選択する UI。
 * 各棒はレベル到達で点灯し、選択中のレベルは枠で強調される。
 */
@Composable
fun FallLevelIndicator(
    level: Int,
    onLevelChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    barHeight: Int = 28,
) {
    val min = AppSettings.FALL_LEVEL_MIN
    val max = AppSettings.FALL_LEVEL_MAX

    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The decrement is clamped at min, and the button is disabled there.
            FilledTonalIconButton(
                onClick = { onLevelChange((level - 1).coerceAtLeast(min)) },
                enabled = level > min,
                modifier = Modifier.size(40.dp),
            ) {
                Text("−", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }

            Row(
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                for (i in min..max) {
                    // Every bar up to and including the current level is lit in its own colour;
                    // the rest use surfaceVariant.
                    val active = i <= level
                    // The height fraction rises linearly from 0.45 at min to 1.0 at max, so with
                    // barHeight 28 the bars run from 12.6dp to 28dp.
                    val height = barHeight * ((i - min) * 0.55f / (max - min) + 0.45f)
                    // Clipping before background rounds the fill, only the selected bar gets a
                    // border, and a tap on any bar jumps straight to that level.
                    val barModifier =
                        Modifier
                            .weight(1f)
                            .height(height.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(
                                if (active) levelColor(i) else MaterialTheme.colorScheme.surfaceVariant,
                            )
                            .then(
                                if (i == level) {
                                    Modifier.border(
                                        2.dp,
                                        MaterialTheme.colorScheme.onSurface,
                                        RoundedCornerShape(4.dp),
                                    )
                                } else {
                                    Modifier
                                },
                            )
                            .clickable { onLevelChange(i) }
                    // This empty Column only carries the bar modifier.
                    Column(modifier = barModifier) {}
                }
            }

            // Mirrors the minus button, clamped and disabled at max.
            FilledTonalIconButton(
                onClick = { onLevelChange((level + 1).coerceAtMost(max)) },
                enabled = level < max,
                modifier = Modifier.size(40.dp),
            ) {
                Text("＋", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 52.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The labels use the end colours of the gradient, matching the first and last bars.
            Text("LOW", color = levelColor(min), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("MAX", color = levelColor(max), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        Text(
            text = "レベル $level ／ 落下のあと ${gText(FallDetector.levelToG(level))} 以上の衝撃で検知",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
