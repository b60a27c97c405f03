package com.telverio.androidsdk.internal.ui.trigger.card

/**
 * Value used as given; its meaning is not derivable from these lines.
 */
internal const val REACT_ID_SUFFIX = 0x3039
/**
 * Milliseconds, declared as a Long.
 */
private const val COVER_TRANSITION_BLOCK_MS = 800L
