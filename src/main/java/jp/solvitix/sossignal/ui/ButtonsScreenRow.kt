/*
 * Draws one row of the SOS button list: a colour swatch, the label, a message preview, a recipient
 * summary, and reorder, edit and delete controls. The reorder arrows call model.moveButton
 * directly. Edit and delete do not change the model. They only store this button in the shared
 * editing or deleting state, so whatever reads those states decides what happens next. The index
 * passed in must be the button's position in model.buttons, because the arrows are enabled by
 * comparing it against that list.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import jp.solvitix.sossignal.SosViewModel
import jp.solvitix.sossignal.data.SosButton

/**
 * With three buttons, index 0 disables the up arrow and index 2 disables the down arrow, since
 * lastIndex is 2.
 */
@Composable
internal fun ButtonRow(
  button: SosButton,
  model: SosViewModel,
  index: Int,
  editing: MutableState<SosButton?>,
  deleting: MutableState<SosButton?>,
) {
  Row(
    modifier = Modifier.padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // colorArgb is a packed ARGB Int, so Color(Int) reads alpha, red, green and blue from it
    // directly.
    Box(
      Modifier
        .size(40.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(Color(button.colorArgb)),
    )
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the text column all the width left over, so the icon columns keep their
    // natural size and long messages wrap within two lines.
    Column(Modifier.weight(1f)) {
      Text(
        text = button.label,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = button.message,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
      )
      // No selected contacts means the message goes to everyone
      val who = if (button.contactIds.isEmpty()) "全員" else
        model.recipientsFor(button).joinToString("、") { c ->
          c.displayName()
        }
      Text(
        text = "送信先：$who",
        style = MaterialTheme.typography.labelSmall,
      )
    }
    Column {
      // An offset of -1 moves the button one slot toward the top.
      IconButton(
        onClick = { model.moveButton(button, -1) },
        enabled = index > 0,
      ) {
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上へ")
      }
      IconButton(
        onClick = { model.moveButton(button, +1) },
        enabled = index < model.buttons.lastIndex,
      ) {
        Icon(Icons.Default.KeyboardArrowDown, "下へ")
      }
    }
    Column {
      // Only records which button is being edited.
      IconButton(
        onClick = { editing.value = button },
      ) {
        Icon(
          imageVector = Icons.Filled.Edit,
          contentDescription = "編集",
        )
      }
      // Only marks the button for deletion; nothing is removed here.
      IconButton(
        onClick = { deleting.value = button },
      ) {
        Icon(
          imageVector = Icons.Filled.Delete,
          contentDescription = "削除",
        )
      }
    }
  }
}
