/*
 * Splits the current and target collections into retained, entering and leaving groups by the key
 * from identityOf, keeping insertion order. Retained elements come from target, so an updated
 * value with the same identity replaces the old one. If a key repeats within one collection, the
 * last element with it wins.
 */
package com.telverio.androidsdk.internal.media

/**
 * Reconciles a media window by stable identity, independent of player state.
 */
internal object MediaWindowReconciler {
    fun <T, K> reconcile(
        current: Iterable<T>,
        target: Iterable<T>,
        identityOf: (T) -> K
    ): MediaWindowChange<T> {
        val currentByIdentity = current.associateByTo(linkedMapOf(), identityOf)
        val targetByIdentity = target.associateByTo(linkedMapOf(), identityOf)
        return MediaWindowChange(
            retained = targetByIdentity.filterKeys(currentByIdentity::containsKey).values.toList(),
            entering = targetByIdentity.filterKeys { it !in currentByIdentity }.values.toList(),
            leaving = currentByIdentity.filterKeys { it !in targetByIdentity }.values.toList()
        )
    }
}
