package jp.solvitix.sossignal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import jp.solvitix.sossignal.SosViewModel
import jp.solvitix.sossignal.data.ButtonColors
import jp.solvitix.sossignal.data.Contact
import jp.solvitix.sossignal.data.SosButton

/** ボタンタブ。SOS ボタンの一覧・追加・編集・削除・並べ替え。 */
@Composable
fun ButtonsScreen(vm: SosViewModel) {
    val editing = remember { mutableStateOf<SosButton?>(null) }
    val deleting = remember { mutableStateOf<SosButton?>(null) }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            itemsIndexed(vm.buttons, key = { _, b -> b.id }) { i, b ->
                Card(Modifier.fillMaxWidth()) { ButtonRow(b, vm, i, editing, deleting) }
            }
        }
        Button(
            onClick = { editing.value = SosButton(label = "", message = "", colorArgb = ButtonColors.palette[0]) },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Text("ボタンを追加")
        }
    }

    editing.value?.let { b ->
        ButtonEditDialog(b, vm.contacts, onSave = { vm.upsertButton(it); editing.value = null }) {
            editing.value = null
        }
    }
    deleting.value?.let { b ->
        ConfirmDialog("「${b.label}」を削除しますか？", onOk = { vm.deleteButton(b); deleting.value = null }) {
            deleting.value = null
        }
    }
}

@Composable
private fun ButtonEditDialog(
    button: SosButton,
    contacts: List<Contact>,
    onSave: (SosButton) -> Unit,
    onDismiss: () -> Unit,
) {
    var label by remember { mutableStateOf(button.label) }
    var message by remember { mutableStateOf(button.message) }
    var color by remember { mutableStateOf(button.colorArgb) }
    var ids by remember { mutableStateOf(button.contactIds.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("SOSボタン") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(label, { label = it }, label = { Text("ボタン名") }, singleLine = true)
                OutlinedTextField(message, { message = it }, label = { Text("メッセージ") }, minLines = 3)
                Text("色", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ButtonColors.palette.forEachIndexed { i, argb ->
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color(argb))
                                .border(3.dp, if (argb == color) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
                                .clickable { color = argb }
                                .semantics { contentDescription = "色${i + 1}"; selected = argb == color },
                        )
                    }
                }
                Text("送信先（未選択なら全員）", style = MaterialTheme.typography.labelLarge)
                contacts.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = c.id in ids, onCheckedChange = { ids = if (it) ids + c.id else ids - c.id })
                        Text(c.displayName())
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        button.copy(
                            label = label.trim(), message = message.trim(), colorArgb = color,
                            contactIds = contacts.map { it.id }.filter { it in ids },
                        )
                    )
                },
                enabled = label.isNotBlank(),
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}
