package com.telverio.androidsdk.internal.data

/**
 * No-op handler for widget event payloads.
 */
internal object WidgetEventSink : (Map<String, Any>) -> Unit {
    /**
     * Accepts each widget payload and discards it; nothing is stored or forwarded.
     */
    override fun invoke(event: Map<String, Any>) {
    }
}
