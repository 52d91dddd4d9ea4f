package me.brirenor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.brirenor.app.data.model.CheckinRecord

// STUB: replaced by the check-in work (issue 7).
val checkinFabSize: Dp = 64.dp

@Composable
fun CheckinFAB(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
}

@Composable
fun TimerCard(
    duration: Int,
    isTimerRunning: Boolean,
    onToggleTimer: () -> Unit,
    onDurationClick: () -> Unit,
    onRequestCamera: () -> Unit,
    capturePreview: String?,
) {
}

@Composable
fun BristolTypeSelector(selectedType: Int, onTypeSelect: (Int) -> Unit) {
}

@Composable
fun CheckinSuccessDialog(
    earnedPoints: Int,
    streak: Int,
    todayRecords: List<CheckinRecord>,
    nickname: String,
    onDismiss: () -> Unit,
) {
}
