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
        val cur = brirenorMeAppCurrentTab(currentTab)
        DockedBottomBarWithFab(
            currentTab = cur,
            onTabChange = remember(viewModel) {
                { i: Int -> viewModel.switchTab(i) }
            },
            checkinEnabled = !brirenorMeAppIsTimerRunning(isTimerRunning),
            onCheckinClick = remember(isTimerRunning, viewModel, showCheckin) {
                {
                    // Reads the timer state at click time, so a running timer is toggled instead
                    // of opening check-in.
                    if (brirenorMeAppIsTimerRunning(isTimerRunning)) {
                        viewModel.toggleTimer()
                    } else {
                        viewModel.onMainCheckinFabClick()
                        setBrirenorMeAppShowCheckin(showCheckin, true)
                    }
                }
            },
        )
    }
}

internal fun brirenorMeAppCurrentTab(currentTab: State<Int>): Int = currentTab.value

internal fun brirenorMeAppIsTimerRunning(isTimerRunning: State<Boolean>): Boolean = isTimerRunning.value

internal fun setBrirenorMeAppShowCheckin(showCheckin: MutableState<Boolean>, show: Boolean) {
    showCheckin.value = show
}
