package com.telverio.androidsdk.internal.data.local

/**
 * No-op callback used by `JOINLocalRepository.clearStoriesForAlias`.
 */
internal object ClearStoriesForAliasNoOp : () -> Unit {
    /**
     * Being an object, one shared instance serves every caller, and invoking it has no side
     * effects.
     */
    override fun invoke() {
        // Intentionally does nothing.
    }
}
