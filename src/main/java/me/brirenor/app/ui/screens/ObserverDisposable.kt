/*
 * Unregisters a lifecycle observer when a Compose disposable effect leaves composition.
 */
package me.brirenor.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes the exact observer passed in, so the owner stops sending it events.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
