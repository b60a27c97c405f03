package com.telverio.androidsdk.internal.ui.trigger.bubble

/**
 * Both durations below are in milliseconds.
 */
private const val COVER_TRANSITION_BLOCK_MS = 800L
private const val FIRST_FRAME_FADE_DELAY_MS = 80L
internal const val REACT_ID_SUFFIX = 12345
