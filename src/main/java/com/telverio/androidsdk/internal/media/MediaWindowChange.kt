/*
 * Holds one change of a window of items: those kept, those entering and those leaving.
 */
package com.telverio.androidsdk.internal.media

internal data class MediaWindowChange<T>(
    val retained: List<T>,
    val entering: List<T>,
    val leaving: List<T>
)
