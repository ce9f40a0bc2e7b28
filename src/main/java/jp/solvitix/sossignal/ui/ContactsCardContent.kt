/*
 * Draws one contact as a row with a person icon, the name, optional SMS and email lines, and edit
 * and delete buttons. The buttons do no work of their own. Each one writes this contact into the
 * editing or deleting state that the caller passes in, so the caller decides what happens next and
 * when to clear the value.
 */
package jp.solvitix.sossignal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import jp.solvitix.sossignal.data.Contact

@Composable
internal fun ColumnScope.ContactsCardContent(
    contact: Contact,
    editing: MutableState<Contact?>,
    deleting: MutableState<Contact?>
) {
    Row(
      modifier = Modifier.padding(all = 12.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(imageVector = Icons.Filled.Person, contentDescription = null)
      Spacer(modifier = Modifier.width(12.dp))
      // weight(1f) gives the text column all the width left over after the icon, the spacer and
      // the two buttons, so the buttons stay at the right edge.
      Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        Text(text = contact.name, fontWeight = FontWeight.Bold)
        // A blank phone or email hides its line, so a contact with neither shows only its bold
        // name.
        if (contact.phone.isNotBlank()) Text(text = "SMS：${contact.phone}", style = MaterialTheme.typography.bodySmall)
        if (contact.email.isNotBlank()) Text(text = "メール：${contact.email}", style = MaterialTheme.typography.bodySmall)
      }
      // remember(contact) keeps the same click lambda across recompositions and rebuilds it only
      // when a different contact is passed in. Without the key, the lambda could keep writing the
      // first contact after the row is reused.
      IconButton(onClick = remember(contact) {
        { editing.value = contact }
      }, content = { Icon(imageVector = Icons.Filled.Edit, contentDescription = null) })
      IconButton(onClick = remember(contact) {
        { deleting.value = contact }
      }, content = { Icon(imageVector = Icons.Filled.Delete, contentDescription = null) })
    }
}
