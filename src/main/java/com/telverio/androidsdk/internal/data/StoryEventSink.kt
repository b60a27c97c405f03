package com.telverio.androidsdk.internal.data

/**
 * No-op handler for story event payloads.
 */
internal object StoryEventSink : (Map<String, Any>) -> Unit {
    /**
     * Accepts each story payload and discards it; nothing is stored or forwarded.
     */
    override fun invoke(event: Map<String, Any>) {
    }
}
