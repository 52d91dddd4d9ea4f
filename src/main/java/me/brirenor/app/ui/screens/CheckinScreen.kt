/*
 * Builds the check-in bottom sheet, whose body reads the timer, Bristol type, note, pending photo
 * path and photo-privacy skip flag from MainViewModel flows and sends every user change back
 * through the view model's setters. Photos come from the system camera or the photo picker, and
 * both paths write into a cache subdirectory; only a file that exists and is non-empty has its
 * absolute path handed to the view model. Unless the view model's skip flag is set, a privacy
 * dialog comes first: the requested source is stored as a pending action and launched only when
 * the dialog is confirmed. Overlay permission is re-read on resume and when the timer starts, so
 * that a settings shortcut appears only while the timer runs without it. A separate dialog turns
 * fixed minute choices into clamped seconds for the timer duration.
 */
package me.brirenor.app.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import me.brirenor.app.R
import me.brirenor.app.session.CheckinActiveSessionStore
import me.brirenor.app.ui.components.BristolTypeSelector
import me.brirenor.app.ui.components.TimerCard
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.cream
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen
import me.brirenor.app.viewmodel.MainViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Toggles the separate gallery/camera section below the Bristol type selector; hidden for now. */
private const val SHOW_CHECKIN_GALLERY_CAMERA_SECTION = false

/** Bottom sheet for a check-in; opens partially expanded. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckinBottomSheet(viewModel: MainViewModel, onDismiss: () -> Unit) {
    // Allowing the partially expanded state is what makes partialExpand valid; the LaunchedEffect
    // keyed on Unit runs once each time the sheet enters composition.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    LaunchedEffect(Unit) {
        sheetState.partialExpand()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = cream,
        dragHandle = {}, // empty handle instead of the default one
    ) {
        // The content receives onDismiss so that Cancel can close the sheet itself;
        // navigationBarsPadding keeps the bottom of the body clear of the navigation bar.
        CheckinSheetContent(
            viewModel = viewModel,
            onDismiss = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding(),
        )
    }
}

/** Check-in sheet body: timer, Bristol type and note, plus the photo privacy and duration dialogs. */
@Composable
private fun CheckinSheetContent(
    viewModel: MainViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState recomposes this body whenever the matching view model flow emits, so
    // these values are read-only snapshots and all changes go through view model calls.
    val selectedBristol by viewModel.selectedBristolType.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isTimerRunning by viewModel.isTimerRunning.collectAsState()
    val note by viewModel.checkinNote.collectAsState()
    val pendingPhotoPath by viewModel.pendingCheckinPhotoAbsolutePath.collectAsState()
    val checkinPhotoPrivacySkip by viewModel.checkinPhotoPrivacyHintSkip.collectAsState()
    // The dialog flags use plain remember, so unlike cameraOutputFile they are not restored after
    // an activity recreation.
    var showDurationDialog by remember { mutableStateOf(false) }
    var showPhotoPrivacyDialog by remember { mutableStateOf(false) }
    /** Checked by default; if still checked on confirm, the privacy hint is skipped from then on. */
    var dontShowPhotoPrivacyAgain by remember { mutableStateOf(true) }
    // Records which photo source the privacy dialog stands in front of; it goes back to None on
    // dismiss and after confirm, so a later dialog cannot launch a stale source.
    var pendingPhotoPrivacyAction by remember {
        mutableStateOf(PendingPhotoPrivacyAction.None)
    }
    // Held outside the dialog so the open-dialog effect can scroll it back to the top each time.
    val photoPrivacyDialogScroll = rememberScrollState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once at first composition; the lifecycle observer and the timer effect below are the
    // only places that refresh it.
    var overlayPermissionOk by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    /** Re-check overlay permission on ON_RESUME, e.g. after returning from Settings. */
    DisposableEffect(lifecycleOwner) {
        // Runs on every resume of the hosting lifecycle, so granting the permission in Settings
        // and returning hides the shortcut without other input.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                overlayPermissionOk = Settings.canDrawOverlays(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves, or when the lifecycle owner changes, stops
        // updates to state of a composition that is gone.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    /** Also refresh when the timer starts. */
    LaunchedEffect(isTimerRunning) {
        // Only a change to running triggers a re-read; a change to stopped leaves the last value
        // as it is.
        if (isTimerRunning) {
            overlayPermissionOk = Settings.canDrawOverlays(context)
        }
    }
    // Created once per context; mkdirs simply returns false when the directory already exists, and
    // that result is ignored.
    val captureDir = remember(context) {
        File(context.cacheDir, "checkin_captures").apply { mkdirs() }
    }
    // The picker returns null when the user backs out without choosing, which leaves any existing
    // pending photo untouched.
    val pickPhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception from opening, copying or writing is caught here, so a failed pick produces
        // no toast and no view model update.
        runCatching {
            // A random UUID name keeps several captures apart in the same directory; the name ends
            // in .jpg whatever format the picked image has.
            val outFile = File(captureDir, "${UUID.randomUUID()}.jpg")
            // When openInputStream returns null nothing is copied and the file is never created,
            // so the existence check below fails.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outFile).use { out -> input.copyTo(out) }
            }
            // For example, a copy that writes zero bytes leaves a 0-length file, which is deleted
            // here instead of being passed on.
            if (outFile.exists() && outFile.length() > 0) {
                viewModel.setPendingCheckinPhotoAbsolutePath(outFile.absolutePath)
            } else {
                outFile.delete()
            }
        }
    }
    // Saved with the activity's state, so a recreation while the camera app is open keeps it.
    var cameraOutputFile by rememberSaveable { mutableStateOf<File?>(null) }
    /** Keep the capture only on RESULT_OK with a non-empty file; otherwise delete it. */
    val cameraCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val file = cameraOutputFile
        // Cleared before the check so the same file is never handled twice, whether it is kept or
        // deleted.
        cameraOutputFile = null
        // For example, if the user backs out of the camera the result is not RESULT_OK, so the
        // reserved file is deleted even if the camera app already created it.
        if (result.resultCode == Activity.RESULT_OK &&
            file != null &&
            file.exists() &&
            file.length() > 0
        ) {
            viewModel.setPendingCheckinPhotoAbsolutePath(file.absolutePath)
        } else {
            file?.delete()
        }
    }

    // Reserves the output file first and stores it in saveable state, then builds a content URI
    // for it through FileProvider, because the camera app writes to that URI and not to a raw
    // path.
    fun launchSystemCameraCapture() {
        val outFile = File(captureDir, "${UUID.randomUUID()}.jpg")
        cameraOutputFile = outFile
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outFile,
        )
        // EXTRA_OUTPUT tells the camera where to write; the clipData entry together with the read
        // and write grant flags gives the camera app access to that content URI.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            clipData = ClipData.newUri(context.contentResolver, "capture", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // With no activity to handle the intent, the reserved file and the saved reference are
        // both undone before the toast, so no empty capture stays behind.
        if (intent.resolveActivity(context.packageManager) == null) {
            cameraOutputFile = null
            outFile.delete()
            Toast.makeText(
                context,
                context.getString(R.string.checkin_no_camera_app),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        /** Launching may still fail after resolveActivity succeeded; clean up the same way. */
        runCatching { cameraCaptureLauncher.launch(intent) }.exceptionOrNull()?.let {
            cameraOutputFile = null
            outFile.delete()
            Toast.makeText(
                context,
                context.getString(R.string.checkin_no_camera_app),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // ImageOnly limits the picker to images; the result arrives in the pickPhotoLauncher callback.
    fun launchGalleryPick() {
        pickPhotoLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
    // When the skip flag is set, the camera opens at once; otherwise the request is stored and
    // only the dialog's confirm button launches it.
    fun requestCameraWithPrivacyHint() {
        if (checkinPhotoPrivacySkip) {
            launchSystemCameraCapture()
        } else {
            pendingPhotoPrivacyAction = PendingPhotoPrivacyAction.Camera
            showPhotoPrivacyDialog = true
        }
    }
    // Same flow as the camera request, but the stored action leads to the photo picker.
    fun requestGalleryWithPrivacyHint() {
        if (checkinPhotoPrivacySkip) {
            launchGalleryPick()
        } else {
            pendingPhotoPrivacyAction = PendingPhotoPrivacyAction.Gallery
            showPhotoPrivacyDialog = true
        }
    }
    // Keyed on the flag, so it runs on both open and close, but only opening resets the checkbox
    // to checked and scrolls the body back to the top.
    LaunchedEffect(showPhotoPrivacyDialog) {
        if (showPhotoPrivacyDialog) {
            dontShowPhotoPrivacyAgain = true
            photoPrivacyDialogScroll.scrollTo(0)
        }
    }
    // The header row sits outside the inner scrolling column, so Cancel and Save stay visible
    // while the body scrolls.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        /** Header with title, cancel and save. */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource(R.string.checkin_title),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                fontSize = 18.sp,
                color = coffee,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Discards the view model session before closing the sheet.
                TextButton(
                    onClick = {
                        viewModel.discardCheckinSession()
                        onDismiss()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = lightBrown),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(text = stringResource(R.string.medication_cancel), fontSize = 13.sp)
                }
                // Only completeCheckin is called here; this button does not call onDismiss.
                FilledTonalButton(
                    onClick = {
                        viewModel.completeCheckin()
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = softGreen.copy(alpha = 0.35f),
                        contentColor = coffee,
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) {
                    Text(
                        text = stringResource(R.string.medication_save),
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // The body scrolls in its own column, so a long note or the overlay hint never pushes the
        // header off screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
        // The card's camera request goes through the privacy path like the other photo buttons;
        // capturePreview receives the pending absolute path, or null when there is none.
        TimerCard(
            duration = duration,
            isTimerRunning = isTimerRunning,
            onToggleTimer = { viewModel.toggleTimer() },
            onDurationClick = { showDurationDialog = true },
            onRequestCamera = { requestCameraWithPrivacyHint() },
            capturePreview = pendingPhotoPath,
        )
        // Shown only while the timer runs and the overlay permission is missing.
        if (isTimerRunning && !overlayPermissionOk) {
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(
                onClick = {
                    val pkg = context.packageName
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$pkg"),
                    )
                    try {
                        // If no activity handles the overlay settings action, the app details
                        // screen for the same package opens instead.
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", pkg, null),
                            ),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.checkin_overlay_needed_for_picture_in_picture),
                    color = coffee,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Start,
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        BristolTypeSelector(
            selectedType = selectedBristol,
            onTypeSelect = { viewModel.selectBristolType(it) },
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Because the constant is false, this section is never composed, and TimerCard's camera
        // request is the only visible photo entry point.
        if (SHOW_CHECKIN_GALLERY_CAMERA_SECTION) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { requestGalleryWithPrivacyHint() }) {
                        Text(text = "Gallery")
                    }
                    OutlinedButton(onClick = { requestCameraWithPrivacyHint() }) {
                        Text(text = "Camera")
                    }
                }
                // Clears the pending photo through the view model.
                TextButton(onClick = { viewModel.clearPendingCheckinPhoto() }) {
                    Text(text = "Remove photo")
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.checkin_note),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = coffee,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The field is fully controlled: each edit goes to setNote and appears only after the
            // note flow emits it back.
            OutlinedTextField(
                value = note,
                onValueChange = { viewModel.setNote(it) },
                placeholder = {
                    Text(
                        text = stringResource(R.string.checkin_note_placeholder),
                        color = lightBrown.copy(alpha = 0.5f),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = softGreen,
                    unfocusedBorderColor = lightBrown.copy(alpha = 0.2f),
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                ),
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // The dialogs are declared outside the sheet's column, so they are not laid out inside it or
    // scrolled with it.
    if (showPhotoPrivacyDialog) {
        // Dismissing clears the pending action along with the flag, so closing the dialog never
        // launches a source.
        AlertDialog(
            onDismissRequest = {
                showPhotoPrivacyDialog = false
                pendingPhotoPrivacyAction = PendingPhotoPrivacyAction.None
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (dontShowPhotoPrivacyAgain) {
                            // Only a checked box writes the skip setting; an unchecked box leaves
                            // the stored value as it was instead of writing false.
                            viewModel.setCheckinPhotoPrivacyHintSkipForever(true)
                        }
                        showPhotoPrivacyDialog = false
                        when (pendingPhotoPrivacyAction) {
                            PendingPhotoPrivacyAction.Camera -> launchSystemCameraCapture()
                            PendingPhotoPrivacyAction.Gallery -> launchGalleryPick()
                            PendingPhotoPrivacyAction.None -> Unit
                        }
                        pendingPhotoPrivacyAction = PendingPhotoPrivacyAction.None
                    },
                ) {
                    Text(stringResource(R.string.checkin_photo_privacy_confirm))
                }
            },
            title = {
                Text(stringResource(R.string.checkin_photo_privacy_dialog_title))
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(photoPrivacyDialogScroll),
                ) {
                    Text(
                        text = stringResource(R.string.checkin_photo_privacy_dialog_body),
                        fontSize = 14.sp,
                        color = lightBrown,
                        lineHeight = 20.sp,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox and the clickable label change the same state, so tapping
                        // the text also toggles it.
                        Checkbox(
                            checked = dontShowPhotoPrivacyAgain,
                            onCheckedChange = { dontShowPhotoPrivacyAgain = it },
                        )
                        Text(
                            text = stringResource(R.string.checkin_photo_privacy_never_show),
                            fontSize = 14.sp,
                            color = coffee,
                            modifier = Modifier
                                .clickable { dontShowPhotoPrivacyAgain = !dontShowPhotoPrivacyAgain }
                                .padding(start = 4.dp, end = 8.dp),
                        )
                    }
                }
            },
        )
    }

    // Confirming writes the chosen seconds to the view model and closes the dialog in the same
    // callback.
    if (showDurationDialog) {
        DurationEditDialog(
            onDismiss = { showDurationDialog = false },
            onConfirm = { seconds ->
                viewModel.setDurationSeconds(seconds)
                showDurationDialog = false
            },
        )
    }
}

/**
 * Offers four fixed durations as buttons, and choosing one passes its seconds to onConfirm; the
 * dialog's only action button calls onDismiss, so leaving it without choosing changes nothing.
 */
@Composable
private fun DurationEditDialog(
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    val minutesOptions = listOf(1, 5, 10, 20)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.medication_cancel), color = lightBrown)
            }
        },
        title = {
            Text(
                text = stringResource(R.string.timer_set_duration),
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Minutes become seconds and are clamped to zero through the store's maximum; for
                // example, 20 minutes gives 1200 seconds, which is sent unchanged unless the
                // maximum is lower, in which case the maximum is sent.
                minutesOptions.forEach { minutes ->
                    val seconds = (minutes * 60).coerceIn(0, CheckinActiveSessionStore.MAX_DURATION_SEC)
                    OutlinedButton(
                        onClick = { onConfirm(seconds) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = coffee),
                        border = BorderStroke(1.dp, softGreen.copy(alpha = 0.55f)),
                    ) {
                        // The label is built from the minute value, not from the clamped seconds
                        // that the button sends.
                        Text(
                            text = durationOptionLabel(minutes),
                            fontWeight = FontWeight.Medium,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        },
    )
}
