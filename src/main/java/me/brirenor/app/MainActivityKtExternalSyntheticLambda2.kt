package me.brirenor.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import me.brirenor.app.viewmodel.MainViewModel

// Effect body of the lifecycle DisposableEffect in BrirenorMeApp.
class BrirenorMeAppLifecycleEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: MainViewModel,
    private val firstMutableState: MutableState<*>,
    private val state: State<*>,
    private val secondMutableState: MutableState<*>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * firstMutableState and secondMutableState share a type, so swapping them here would still
     * compile; keep this argument order in step with brirenorMeAppDisposableEffect.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        brirenorMeAppDisposableEffect(
            lifecycleOwner,
            scope,
            context,
            viewModel,
            firstMutableState,
            state,
            secondMutableState,
            effectScope,
        )
}
