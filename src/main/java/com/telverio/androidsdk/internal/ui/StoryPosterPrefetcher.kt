/*
 * Prefetches story poster images through a loader for several owners, each of which holds a window
 * of wanted URLs chosen by StoryPosterPrefetchPolicy. replaceWindow and releaseOwner change the
 * owner map under one lock. reconcileLocked then merges all windows, collects handles for URLs
 * that no owner wants any more, and claims free slots for new requests. applyReconciliation runs
 * those cancels and starts after the lock is released. Each completion callback removes its URL
 * from every window, records a success in a bounded set so the URL is not fetched again, and
 * reconciles again to fill the freed slot.
 */
package com.telverio.androidsdk.internal.ui

import android.content.Context
import android.net.ConnectivityManager

internal class StoryPosterPrefetcher(
    private val loader: StoryPosterLoader,
    private val maxInFlight: Int = DEFAULT_MAX_IN_FLIGHT,
    private val maxTrackedUrls: Int = DEFAULT_MAX_TRACKED_URLS,
) {
    private val lock = Any()
    private val ownerWindows = LinkedHashMap<String, OwnerWindow>()
    private val activeRequests = LinkedHashMap<String, PendingRequest>()
    private val completedUrls = LinkedHashSet<String>()

    init {
        require(maxInFlight > 0)
        require(maxTrackedUrls > 0)
    }

    fun replaceWindow(
        context: Context,
        ownerKey: String,
        candidates: List<StoryPosterPrefetchCandidate>,
    ) {
        if (ownerKey.isBlank()) return

        val appContext = context.applicationContext ?: run {
            // Without an application context nothing can be enqueued, so the
            // owner's window is dropped instead of kept.
            releaseOwner(ownerKey)
            return
        }
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // If no ConnectivityManager is available, the network is treated as metered, which is the
        // stricter concurrency case.
        val metered = connectivityManager?.isActiveNetworkMetered ?: true
        val selected = StoryPosterPrefetchPolicy.selectWindow(candidates, metered)
        val desired = selected.associateTo(LinkedHashMap()) { candidate ->
            candidate.url to DesiredPoster(appContext, candidate)
        }
        val nextWindow = OwnerWindow(desired, metered)

        val reconciliation = synchronized(lock) {
            // An empty selection removes the owner instead of storing an empty window.
            if (desired.isEmpty()) ownerWindows.remove(ownerKey) else ownerWindows[ownerKey] = nextWindow
            reconcileLocked()
        }
        applyReconciliation(reconciliation)
    }

    fun releaseOwner(ownerKey: String) {
        val reconciliation = synchronized(lock) {
            ownerWindows.remove(ownerKey)
            reconcileLocked()
        }
        applyReconciliation(reconciliation)
    }

    private fun reconcileLocked(): Reconciliation {
        val desired = LinkedHashMap<String, DesiredPoster>()
        ownerWindows.values.forEach { ownerWindow ->
            ownerWindow.posters.forEach { (url, poster) ->
                if (!desired.containsKey(url)) desired[url] = poster
            }
        }

        val obsoleteActiveUrls = activeRequests.keys.filterNot { url -> desired.containsKey(url) }
        // A request that has no handle yet gives null here and is only removed from the map.
        // Either start's identity check or its stillAccepted check then drops it.
        val cancelled = obsoleteActiveUrls.mapNotNull { url -> activeRequests.remove(url)?.handle }

        val isMetered = ownerWindows.values.any { it.isMetered }
        // One metered owner caps the whole prefetcher. With maxInFlight 5, any metered window
        // gives a limit of 3.
        val concurrencyLimit = if (isMetered) minOf(maxInFlight, METERED_MAX_IN_FLIGHT) else maxInFlight
        // The number of active requests can exceed a newly lowered limit. For example, 5 active
        // with a limit of 3 gives 0 slots, and the existing loads keep running.
        val availableSlots = (concurrencyLimit - activeRequests.size).coerceAtLeast(0)
        val started = desired.values.asSequence()
            .filterNot { completedUrls.contains(it.candidate.url) }
            .filterNot { activeRequests.containsKey(it.candidate.url) }
            .take(availableSlots)
            .map(::PendingRequest)
            .onEach { request -> activeRequests[request.poster.candidate.url] = request }
            .toList()

        return Reconciliation(cancelled, started)
    }

    private fun applyReconciliation(reconciliation: Reconciliation) {
        // This runs outside the lock, so loader calls and any callback that re-enters
        // onRequestComplete never run while the lock is held.
        reconciliation.handlesToCancel.forEach { it.cancel() }
        reconciliation.requestsToStart.forEach(::start)
    }

    private fun start(pending: PendingRequest) {
        val poster = pending.poster
        val url = poster.candidate.url
        // A reconcile between claiming this request and starting it may have removed or replaced
        // it, so only the same instance may proceed.
        val shouldStart = synchronized(lock) { activeRequests[url] === pending }
        if (!shouldStart) return

        val result = runCatching {
            loader.enqueue(poster.context, url) { success ->
                onRequestComplete(pending, success)
            }
        }
        result.onSuccess { handle ->
            val stillAccepted = synchronized(lock) {
                if (activeRequests[url] === pending) {
                    pending.handle = handle
                    true
                } else {
                    false
                }
            }
            // If the request was dropped while enqueue ran, reconcile could not collect the
            // handle, so it is cancelled here instead.
            if (!stillAccepted) handle.cancel()
        }.onFailure {
            // A throwing enqueue is treated as a failed load, which frees the slot and triggers a
            // new reconcile.
            onRequestComplete(pending, success = false)
        }
    }

    private fun onRequestComplete(pending: PendingRequest, success: Boolean) {
        val url = pending.poster.candidate.url
        val reconciliation = synchronized(lock) {
            // Late or repeated callbacks for a superseded request are ignored, and the whole
            // method returns without reconciling.
            if (activeRequests[url] !== pending) return
            activeRequests.remove(url)
            val ownerIterator = ownerWindows.entries.iterator()
            while (ownerIterator.hasNext()) {
                val window = ownerIterator.next().value
                // The URL leaves every window whether the load succeeded or failed. A failed
                // poster is therefore not retried until an owner supplies it again.
                window.posters.remove(url)
                if (window.posters.isEmpty()) {
                    ownerIterator.remove()
                }
            }
            if (success) {
                completedUrls.add(url)
                // Drop the oldest completed URLs once the tracking limit is exceeded.
                while (completedUrls.size > maxTrackedUrls) completedUrls.remove(completedUrls.first())
            } else {
                // A failure clears any earlier success record, so a later window can fetch the URL
                // again.
                completedUrls.remove(url)
            }
            reconcileLocked()
        }
        applyReconciliation(reconciliation)
    }

    private data class DesiredPoster(
        val context: Context,
        val candidate: StoryPosterPrefetchCandidate,
    )

    private data class OwnerWindow(
        val posters: LinkedHashMap<String, DesiredPoster>,
        val isMetered: Boolean,
    )

    /**
     * The handle stays null until enqueue returns while this request is still the active one for
     * its URL.
     */
    private class PendingRequest(val poster: DesiredPoster) {
        var handle: StoryPosterLoadHandle? = null
    }

    private data class Reconciliation(
        val handlesToCancel: List<StoryPosterLoadHandle>,
        val requestsToStart: List<PendingRequest>,
    )

    companion object {
        private const val METERED_MAX_IN_FLIGHT: Int = 3
        private const val DEFAULT_MAX_IN_FLIGHT: Int = 5
        private const val DEFAULT_MAX_TRACKED_URLS: Int = 128

        /**
         * A lazily created process-wide instance with the default limits and the Glide-based
         * loader.
         */
        val shared: StoryPosterPrefetcher by lazy {
            StoryPosterPrefetcher(GlideStoryPosterLoader())
        }
    }
}
