package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeScreenTaskItem(
    private val onNavigateToCheckin: () -> Unit,
    private val todayTasks: androidx.compose.runtime.State<List<me.brirenor.app.data.model.PointTask>>
) {
    /**
     * Only the daily_checkin and ai_analysis tasks navigate to check-in. Taps on any other task id
     * do nothing.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        (TaskList(todayTasks.value, { task -> when (task.id){ "daily_checkin", "ai_analysis" -> onNavigateToCheckin() } }, Modifier.padding(horizontal = 20.dp, vertical = 8.dp) ))
    }
}
