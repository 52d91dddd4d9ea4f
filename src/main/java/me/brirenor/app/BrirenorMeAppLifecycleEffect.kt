package me.brirenor.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.brirenor.app.data.model.ReminderSettings
import me.brirenor.app.reminder.NotificationPermissionHelper
import me.brirenor.app.viewmodel.MainViewModel

// Effect body of the lifecycle DisposableEffect in BrirenorMeApp.
class BrirenorMeAppLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val askedThisSession: MutableState<Boolean>,
    private val reminderSettings: State<ReminderSettings>,
    private val showPermissionAsk: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * askedThisSession and showPermissionAsk share a type, so swapping them here would still
     * compile; keep this argument order in step with brirenorMeAppDisposableEffect.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        brirenorMeAppDisposableEffect(
            lifecycleOwner,
            scope,
            context,
            viewModel,
            askedThisSession,
            reminderSettings,
            showPermissionAsk,
            effectScope,
        )
}

/**
 * On each ON_START reschedules the reminders and, unless already asked ([askedThisSession]), asks
 * for the notification permission ([showPermissionAsk]) while reminders are on but blocked.
 */
internal fun brirenorMeAppDisposableEffect(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    context: Context,
    viewModel: MainViewModel,
    askedThisSession: MutableState<Boolean>,
    reminderSettings: State<ReminderSettings>,
    showPermissionAsk: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            scope.launch { refreshObserverReminderAlarms(viewModel) }
            if (!askedThisSession.value && reminderSettings.value.enabled &&
                !NotificationPermissionHelper.canShowReminderNotifications(context)
            ) {
                showPermissionAsk.value = true
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return BrirenorMeAppOnDispose(lifecycleOwner, observer)
}
