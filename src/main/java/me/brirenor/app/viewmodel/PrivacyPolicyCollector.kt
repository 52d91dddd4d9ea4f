/*
 * Copies each emitted acceptance flag into the view model's privacy-policy state.
 */
package me.brirenor.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class PrivacyPolicyCollector(
    private val model: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._privacyPolicyAccepted.value = value
    }
}
