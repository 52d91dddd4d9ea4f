/*
 * Renders the Backup settings section: a header row with an icon and title, a description, then
 * two full-width buttons that hand the file work to activity result launchers supplied by the
 * caller. The caller also owns the exporting and importing flags. This code only reads them, to
 * disable both buttons while either operation runs and to hand each flag to its button's content.
 * Export opens a create-document picker with a suggested dated file name, and Import opens an
 * open-document picker. The chosen Uri comes back through each launcher's own result callback, not
 * through this class.
 */
package me.brirenor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import me.brirenor.app.R
import me.brirenor.app.ui.theme.coffee
import me.brirenor.app.ui.theme.lightBrown
import me.brirenor.app.ui.theme.softGreen

/**
 * The Backup card body — export to a `.json` file at a location the user picks via the system
 * picker, and re-import such a file.
 */
internal class BackupSettingsContent(
    private val createBackupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val openBackupLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val exporting: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
) {

    /**
     * Reads exporting.value and importing.value during composition, so this body recomposes
     * whenever the caller changes either flag.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.CloudUpload,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = softGreen,
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = stringResource(id = R.string.settings_backup_section),
                    color = coffee,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(id = R.string.settings_backup_desc),
                color = lightBrown,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Both buttons share this one flag, so an export in progress also blocks import and
            // vice versa; exporting=true with importing=false gives false.
            val nothingRunning = exporting.value.not() && importing.value.not()
            // Keyed on the launcher, so the click lambda is rebuilt only when a different launcher
            // instance arrives; the date is read at click time rather than at composition, so a
            // screen left open across midnight still suggests the current day.
            val onExportClick = remember(createBackupLauncher) {
                fun() {
                    // ISO_LOCAL_DATE gives a four-digit year, two-digit month and two-digit day
                    // joined by hyphens, taken in the device's default time zone; the user can
                    // still rename the file in the picker.
                    val stamp = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                    createBackupLauncher.launch("lashime_backup_$stamp.json")
                }
            }
            // Clicking only launches the picker and never sets exporting itself, so the button
            // stays enabled until the caller flips a flag.
            Button(
                onClick = onExportClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = nothingRunning,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = softGreen,
                ),
                content = ExportButtonContent(exporting),
            )
            Spacer(modifier = Modifier.height(8.dp))
            val onImportClick = remember(openBackupLauncher) {
                fun() {
                    // The wildcard entry lets the user pick files that the document provider does
                    // not label as application/json, so any file type can be chosen here.
                    openBackupLauncher.launch(arrayOf("application/json", "*/*"))
                }
            }
            // Uses the same enable rule as the export button, and passes importing so its content
            // can reflect an import in progress.
            OutlinedButton(
                onClick = onImportClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = nothingRunning,
                shape = RoundedCornerShape(12.dp),
                content = ImportButtonContent(importing),
            )
        }
    }
}
