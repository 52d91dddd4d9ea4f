/*
 * Supplies the task-list row of a lazy list and sends some task taps to the check-in navigation
 * callback.
 */
package me.brirenor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.brirenor.app.data.model.PointTask

internal class HomeScreenTaskItem(
    private val onNavigateToCheckin: () -> Unit,
    private val todayTasks: State<List<PointTask>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only ids daily_checkin and ai_analysis navigate; a tap on any other task does nothing,
        // since the when has no other branch.
        TaskList(todayTasks.value, { task -> when (task.id){ "daily_checkin", "ai_analysis" -> onNavigateToCheckin() } }, Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
    }
}
