/*
 * The emitted Long value is ignored; each emission only calls the view's refreshFlowReadState.
 */
package com.telverio.androidsdk.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ReadStateFlowCollector(private val triggerView: BaseTriggerView) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        triggerView.refreshFlowReadState()
    }
}
