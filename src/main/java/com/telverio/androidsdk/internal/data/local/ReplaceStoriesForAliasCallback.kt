package com.telverio.androidsdk.internal.data.local

/** No-op callback used by replaceStoriesForAlias. */
internal object ReplaceStoriesForAliasCallback : () -> Unit {
    /**
     * As an object, all callers share one instance instead of allocating per call.
     */
    override fun invoke() = Unit
}
