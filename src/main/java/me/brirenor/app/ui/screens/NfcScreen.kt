/*
 * Pairs, lists, edits and deletes NFC tags. Tapping the add button sets scanning, which shows a
 * waiting dialog and starts an effect that tells the view model to route the next scan here, waits
 * up to 60 s for a tag id, rejects ids already paired and then opens the add form. Four pieces of
 * local state decide which dialog is on screen: scanning, the scanned id, the tag being edited and
 * the tag being deleted, and each dialog closes by resetting its own one. Tag changes go through
 * view-model calls, and the list redraws from the nfcTags flow.
 */
package me.brirenor.app.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.brirenor.app.R
import me.brirenor.app.data.model.BristolType
import me.brirenor.app.data.model.NfcTag
import me.brirenor.app.data.model.NfcTagQuickAction
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.screenCanvas
import me.brirenor.app.ui.theme.softBlue
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.ui.theme.softRed
import me.brirenor.app.viewmodel.MainViewModel

/** How long the pairing dialog waits for a scan before giving up. */
private const val PAIRING_TIMEOUT_MS = 60_000L

@Composable
fun NfcScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val tags by viewModel.nfcTags.collectAsState()
    // scanning both shows the waiting dialog and keeps the pairing effect alive; setting it false
    // removes that branch from composition and cancels the effect.
    var scanning by remember { mutableStateOf(false) }
    // The scanned id of a new tag while its form is open.
    var scannedTagId by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the matching dialog for that tag; null hides it.
    var editingTag by remember { mutableStateOf<NfcTag?>(null) }
    var deletingTag by remember { mutableStateOf<NfcTag?>(null) }

    // Keyed on Unit inside the if, the effect starts each time scanning turns true and is
    // cancelled when it turns false, whether by Cancel, dismissal or its own result.
    if (scanning) {
        LaunchedEffect(Unit) {
            // The next scan goes to the pairing flow instead of acting; the flag is cleared on
            // every way out, a cancel included.
            viewModel.setNfcPairingAwaiting(true)
            try {
                // Takes the first id the view model emits; null means 60 s passed with no scan.
                val id = withTimeoutOrNull(PAIRING_TIMEOUT_MS) {
                    viewModel.nfcPairingScannedTagId.first()
                }
                // The duplicate check is made only when an id arrived, so a timeout never asks the
                // view model.
                val duplicate = id != null && viewModel.nfcHardwareIdExists(id)
                // The stored tags may resume this off the main thread, where no toast can show.
                withContext(Dispatchers.Main.immediate) {
                    // Exactly one outcome per scan: a timeout toast, a duplicate toast, or the id
                    // stored so the add form opens.
                    when {
                        id == null -> Toast.makeText(
                            context,
                            context.getString(R.string.toast_nfc_timeout),
                            Toast.LENGTH_SHORT,
                        ).show()
                        duplicate -> Toast.makeText(
                            context,
                            context.getString(R.string.toast_nfc_duplicate),
                            Toast.LENGTH_SHORT,
                        ).show()
                        else -> scannedTagId = id
                    }
                    // Cleared on every outcome, which closes the waiting dialog.
                    scanning = false
                }
            } finally {
                // Runs on cancellation too, so closing the dialog early never leaves the view
                // model awaiting a pairing scan.
                viewModel.setNfcPairingAwaiting(false)
            }
        }
    }

    SubPageScaffold(stringResource(R.string.nfc_title), onBack) {
        SettingsCard {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = stringResource(R.string.nfc_add_new),
                    fontWeight = FontWeight.Medium,
                    color = coffee,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.nfc_add_desc),
                    fontSize = 13.sp,
                    color = lightBrown,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Only starts the pairing flow; nothing is stored until the form is confirmed.
                Button(
                    onClick = { scanning = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = softGreen),
                ) {
                    Text(stringResource(R.string.add_nfc_tag))
                }
            }
        }
        Text(
            text = stringResource(R.string.nfc_paired_title),
            fontWeight = FontWeight.Medium,
            color = coffee,
        )
        // With no tags the hint shows, and the loop below draws nothing.
        if (tags.isEmpty()) {
            Text(
                text = stringResource(R.string.nfc_empty_hint),
                fontSize = 13.sp,
                color = lightBrown,
            )
        }
        // Each card's callbacks capture their own tag, so edit and delete act on the card tapped.
        tags.forEach { tag ->
            NfcTagCard(
                tag = tag,
                onEdit = { editingTag = tag },
                onDelete = { deletingTag = tag },
            )
        }
    }

    // Both the dismissal and Cancel only clear scanning, which ends the waiting effect.
    if (scanning) {
        AlertDialog(
            onDismissRequest = { scanning = false },
            title = { Text(stringResource(R.string.add_nfc_tag_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.nfc_hold_phone), color = coffee)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(R.string.nfc_add_hint), fontSize = 13.sp, color = lightBrown)
                }
            },
            confirmButton = {
                TextButton(onClick = { scanning = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // The add form opens only after a scan that was neither timed out nor a duplicate, with an
    // empty name, the start-session action and no Bristol type.
    scannedTagId?.let { tagId ->
        NfcTagFormDialog(
            title = stringResource(R.string.add_nfc_tag_title),
            confirmLabel = stringResource(R.string.nfc_complete_add),
            initialName = "",
            initialAction = NfcTagQuickAction.START_POOP_SESSION,
            initialBristol = null,
            onDismiss = { scannedTagId = null },
            onConfirm = { name, action, bristol ->
                viewModel.addNfcTag(tagId, name, action, bristol)
                Toast.makeText(context, context.getString(R.string.toast_nfc_added), Toast.LENGTH_SHORT).show()
                scannedTagId = null
            },
        )
    }

    // The edit form starts from the tag's stored name, action and Bristol type.
    editingTag?.let { tag ->
        NfcTagFormDialog(
            title = stringResource(R.string.edit_tag_title),
            confirmLabel = stringResource(R.string.save),
            initialName = tag.name,
            initialAction = tag.quickAction,
            initialBristol = tag.endSessionBristolType,
            onDismiss = { editingTag = null },
            onConfirm = { name, action, bristol ->
                // Blank names fall back as they do when a tag is added.
                viewModel.updateNfcTag(
                    tag.copy(
                        name = name.trim().ifEmpty { context.getString(R.string.unnamed_tag) },
                        quickAction = action,
                        endSessionBristolType = bristol,
                    ),
                )
                editingTag = null
            },
        )
    }

    // Confirming deletes by the tag's id and closes the dialog; dismissal or Cancel deletes
    // nothing.
    deletingTag?.let { tag ->
        AlertDialog(
            onDismissRequest = { deletingTag = null },
            title = { Text(stringResource(R.string.delete_tag_title)) },
            text = { Text(stringResource(R.string.delete_tag_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteNfcTag(tag.id)
                        deletingTag = null
                    },
                ) { Text(stringResource(R.string.delete), color = softRed) }
            },
            dismissButton = {
                TextButton(onClick = { deletingTag = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Shows one paired tag's name, its action label with any automatic Bristol type, and the date it
 * was paired, with edit and delete buttons.
 */
@Composable
private fun NfcTagCard(tag: NfcTag, onEdit: () -> Unit, onDelete: () -> Unit) {
    SettingsCard {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(softBlue.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = Icons.Filled.Nfc, contentDescription = null, tint = softBlue)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = tag.name, fontWeight = FontWeight.Medium, color = coffee)
                val action = stringResource(tag.quickAction.labelRes())
                // A stored type shows only when the action is END_POOP_CHECKIN; for other actions,
                // any saved type is ignored here, and the line shows just the action label.
                val bristol = tag.endSessionBristolType
                    ?.takeIf { tag.quickAction == NfcTagQuickAction.END_POOP_CHECKIN }
                    ?.let { BristolType.fromInt(it) }
                Text(
                    text = if (bristol == null) {
                        action
                    } else {
                        // For stored type 4 this reads the action, a dot, the type's emoji and 4,
                        // then both suffix strings.
                        action + " · " + bristol.emoji + " " + bristol.type +
                            stringResource(R.string.tag_type_suffix) + stringResource(R.string.tag_auto_suffix)
                    },
                    fontSize = 13.sp,
                    color = lightBrown,
                )
                Text(
                    text = stringResource(
                        R.string.tag_paired_date,
                        Instant.ofEpochMilli(tag.pairedAt).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                    ),
                    fontSize = 12.sp,
                    color = lightBrown,
                )
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.cd_edit), tint = lightBrown)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.cd_delete), tint = softRed)
            }
        }
    }
}

/** Name, quick action and, for END_POOP_CHECKIN, the Bristol type saved when a session ends. */
@Composable
private fun NfcTagFormDialog(
    title: String,
    confirmLabel: String,
    initialName: String,
    initialAction: NfcTagQuickAction,
    initialBristol: Int?,
    onDismiss: () -> Unit,
    onConfirm: (String, NfcTagQuickAction, Int?) -> Unit,
) {
    // remember has no keys, so the initial values are read only when the dialog enters
    // composition; each open of the form starts afresh because the caller removes it on close.
    var name by remember { mutableStateOf(initialName) }
    var action by remember { mutableStateOf(initialAction) }
    var bristol by remember { mutableStateOf(initialBristol) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.tag_name_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(stringResource(R.string.quick_action), fontWeight = FontWeight.Medium, color = coffee)
                // One row per enum entry, in declaration order; the row is the selectable target,
                // and the RadioButton takes no clicks of its own, so a tap is handled once.
                NfcTagQuickAction.entries.forEach { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = action == entry, onClick = { action = entry }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = action == entry, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(stringResource(entry.labelRes()), color = coffee)
                    }
                }
                // The Bristol picker appears only for END_POOP_CHECKIN, but the chosen type stays
                // in state when another action is picked and is still passed on confirm.
                if (action == NfcTagQuickAction.END_POOP_CHECKIN) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(stringResource(R.string.end_session_bristol_hint), fontSize = 13.sp, color = lightBrown)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One equal-width chip per Bristol type; selected compares the stored
                        // number with the type's number.
                        BristolType.entries.forEach { type ->
                            val selected = bristol == type.type
                            // Tapping the chosen type again clears it; no type keeps the one
                            // selected when the tag ends a session.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .background(
                                        if (selected) softGreen.copy(alpha = 0.3f) else screenCanvas,
                                        RoundedCornerShape(8.dp),
                                    )
                                    .selectable(
                                        selected = selected,
                                        onClick = { bristol = if (selected) null else type.type },
                                    )
                                    .padding(vertical = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The emoji above the type number, matching the card's
                                // emoji-and-number label.
                                Text(type.emoji, fontSize = 16.sp)
                                Text(type.type.toString(), fontSize = 12.sp, color = coffee)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name, action, bristol) }) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
