/*
 * Runs action only if expected is still the identical current object and its ownership value still
 * matches.
 */
package com.telverio.androidsdk.internal.media

internal inline fun <Resource : Any> runIfCurrentResource(
    expected: Resource,
    expectedOwnership: Long,
    current: () -> Resource?,
    currentOwnership: () -> Long,
    action: (Resource) -> Unit,
) {
    if (current() !== expected || currentOwnership() != expectedOwnership) return
    action(expected)
}
