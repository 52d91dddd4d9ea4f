/*
 * Undoes the lifecycle hook of brirenorMeAppDisposableEffect: when the Compose effect leaves, its
 * observer is removed and stops getting ON_START events.
 */
package me.brirenor.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BrirenorMeAppOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
