/*
 * Forwards every trigger state it receives unchanged to the trigger view's handleState.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.trigger.model.TriggerState

internal class FetchStoriesStateHandler(private val triggerView: BaseTriggerView) : (TriggerState) -> Unit {
    override fun invoke(state: TriggerState) = triggerView.handleState(state)
}
