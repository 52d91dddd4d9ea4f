/*
 * Draws the docked bottom bar with its check-in button from shared Compose state: tab taps go to
 * MainViewModel.switchTab, and a check-in click either toggles the timer or notifies the view
 * model and sets showCheckin.
 */
package me.brirenor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.brirenor.app.viewmodel.MainViewModel

internal class BrirenorMeAppFabContent(
    private val viewModel: MainViewModel,
    private val isTimerRunning: State<Boolean>,
    private val showCheckin: MutableState<Boolean>,
    private val currentTab: State<Int>,
) {
    @Composable
    operator fun invoke() {
        DockedBottomBarWithFab(
            currentTab = currentTab.value,
            onTabChange = remember(viewModel) {
                { i: Int -> viewModel.switchTab(i) }
            },
            checkinEnabled = !isTimerRunning.value,
            onCheckinClick = remember(isTimerRunning, viewModel, showCheckin) {
                {
                    // The state is read at click time, so the remembered lambda needs no rebuild
                    // when the timer starts or stops.
                    if (isTimerRunning.value) {
                        viewModel.toggleTimer()
                    } else {
                        viewModel.onMainCheckinFabClick()
                        showCheckin.value = true
                    }
                }
            },
        )
    }
}
