/*
 * Builds the sheet that lists one day's check-ins and lets the user edit a record in place. A
 * single editingRecord state switches the sheet between the record list and the editor. Rows open
 * the editor by writing to that state, and cancelling or saving clears it. The lazy list gets its
 * keys and content types from small adapter objects built over the same records list, so they look
 * records up by index.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.CheckinRecord
import me.brirenor.app.ui.components.TodayCheckinShareTextButton
import me.brirenor.app.ui.theme.AiInsightTint
import me.brirenor.app.ui.theme.Coffee
import me.brirenor.app.ui.theme.Cream
import me.brirenor.app.ui.theme.LightBrown
import me.brirenor.app.ui.theme.SoftGreen

/**
 * Content of the day-detail sheet: the date, a share button for the day's records and a close
 * button, then the records (DayCheckinItemContent, newest first as the query gives them). Editing a
 * record swaps the list for its editor; saving calls [onSave] with the record id, the chosen type
 * and the note as typed (the view model stores a blank note as null).
 */
@Composable
internal fun DayCheckinDetailSheetContent(
    dateIso: String,
    records: List<CheckinRecord>,
    streak: Int?,
    nickname: String,
    onSave: (recordId: Long, bristolType: Int, note: String?) -> Unit,
    onClose: () -> Unit,
) {
    // The editing state is remembered per dateIso, so opening another day's sheet drops an edit
    // that was left open.
    val editingRecord = remember(dateIso) { mutableStateOf<CheckinRecord?>(null) }
    // A date that does not parse leaves date null, and the month-day subtitle is then omitted
    // rather than crashing.
    val date = runCatching { LocalDate.parse(dateIso) }.getOrNull()
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.day_detail_title), color = Coffee, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (date != null) {
                    Text(stringResource(R.string.header_month_day, date.monthValue, date.dayOfMonth), color = LightBrown, fontSize = 13.sp)
                }
            }
            // Sharing is offered only when the day has at least one record.
            if (records.isNotEmpty()) TodayCheckinShareTextButton(dateIso, records, streak, nickname)
            IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, stringResource(R.string.cd_close), tint = Coffee) }
        }
        Spacer(Modifier.height(8.dp))
        val editing = editingRecord.value
        // The branch order matters. An open editor replaces everything, including the empty
        // message, so checking records.isEmpty() first would hide the editor.
        when {
            // While the editor is open, the id is taken from the captured record, not from the
            // list, so saving targets the record that was opened.
            editing != null -> DayCheckinRecordEditor(
                record = editing,
                onCancel = { editingRecord.value = null },
                onSave = { type, note ->
                    onSave(editing.id, type, note)
                    editingRecord.value = null
                },
            )
            records.isEmpty() -> Text(
                stringResource(R.string.share_today_empty),
                Modifier.padding(vertical = 24.dp),
                color = LightBrown,
            )
            else -> LazyColumn(
                Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The row key is built from each record's id, which keeps row state attached to
                // the right record when records are added or reordered.
                items(
                    records.size,
                    key = DayCheckinItemKey({ it.id }, records),
                    contentType = DayCheckinItemContentType(DayCheckinNoContentType, records),
                ) { index -> DayCheckinItemContent(records, editingRecord)(this, index) }
            }
        }
    }
}

/** One record of the day: time, type, duration, note and health tip; a tap or the pencil edits it. */
@Composable
internal fun DayCheckinRecordCard(record: CheckinRecord, onEdit: (CheckinRecord) -> Unit) {
    // The badge below gets the raw bristolType, while the labels use the converted BristolType.
    val type = BristolType.fromInt(record.bristolType)
    // The clip comes before clickable, so the ripple follows the rounded card shape. The test tag
    // includes the id, so each row can be found on its own.
    Surface(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { onEdit(record) }.testTag("day_record_${record.id}"),
        shape = RoundedCornerShape(16.dp),
        color = Cream,
    ) {
        Row(Modifier.padding(12.dp)) {
            BristolBadge(record.bristolType, size = 40)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(record.time, color = Coffee, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.type_label_full, type.emoji, type.type, stringResource(type.lineRes)), color = Coffee, fontSize = 13.sp)
                Text(stringResource(R.string.duration_label, durationText(record.duration)), color = LightBrown, fontSize = 12.sp)
                Text(
                    stringResource(R.string.note_label, record.note?.takeIf { it.isNotBlank() } ?: stringResource(R.string.note_none)),
                    color = LightBrown, fontSize = 12.sp,
                )
                // The health tip block appears only when aiAnalysis has non-blank text.
                record.aiAnalysis?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${stringResource(R.string.ai_health_tip_title)}: $it",
                        Modifier.clip(RoundedCornerShape(8.dp)).background(AiInsightTint).padding(8.dp),
                        color = Coffee, fontSize = 12.sp,
                    )
                }
            }
            // The pencil button does the same thing as tapping the card.
            IconButton(onClick = { onEdit(record) }) { Icon(Icons.Outlined.Edit, stringResource(R.string.cd_edit), tint = LightBrown) }
        }
    }
}

/** Editor of one record: the seven Bristol types to choose from and the note. */
@Composable
private fun DayCheckinRecordEditor(record: CheckinRecord, onCancel: () -> Unit, onSave: (Int, String?) -> Unit) {
    // Remembered per record id, so opening a different record resets the choice. The stored value
    // first passes through BristolType.fromInt, so the initial selection is that type's number.
    var type by remember(record.id) { mutableIntStateOf(BristolType.fromInt(record.bristolType).type) }
    // A null note starts as an empty field, so the editor always returns a String, never null.
    var note by remember(record.id) { mutableStateOf(record.note.orEmpty()) }
    Column(Modifier.testTag("day_record_editor")) {
        Text(stringResource(R.string.day_detail_edit_title), color = Coffee, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("${record.time} · ${record.date}", color = LightBrown, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.bristol_selector_title), color = LightBrown, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The options share the row in equal widths. Exactly one is selected, the one whose
            // number matches the current choice.
            BristolType.entries.forEach { t ->
                val selected = t.type == type
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) bristolColor(t.type).copy(alpha = 0.2f) else Color.White)
                        .border(if (selected) 2.dp else 1.dp, if (selected) bristolColor(t.type) else Cream, RoundedCornerShape(10.dp))
                        .selectable(selected, role = Role.RadioButton) { type = t.type }
                        .testTag("edit_bristol_${t.type}")
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(t.emoji, fontSize = 18.sp)
                    Text(t.type.toString(), color = Coffee, fontSize = 12.sp)
                }
            }
        }
        // This line follows the current choice and updates on every tap before the user saves.
        Text(stringResource(BristolType.fromInt(type).lineRes), Modifier.padding(top = 6.dp), color = Coffee, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth().testTag("edit_note"),
            label = { Text(stringResource(R.string.checkin_note)) },
            placeholder = { Text(stringResource(R.string.checkin_note_hint)) },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SoftGreen, focusedLabelColor = SoftGreen, cursorColor = SoftGreen),
        )
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel), color = LightBrown) }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { onSave(type, note) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoftGreen),
            ) { Text(stringResource(R.string.save)) }
        }
    }
}
