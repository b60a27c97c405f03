/*
 * Deduplicates concurrent story fetches by request key and uses a generation counter to mark older
 * work as stale. A caller reads currentGeneration and passes it to singleFlight and
 * withPersistenceLock. cancelFetches bumps the counter and cancels every registered fetch, so
 * later ensureCurrent checks throw CancellationException. The lock object guards the map and the
 * counter, while persistenceMutex serializes writes.
 */
package com.telverio.androidsdk.internal.data

import com.telverio.androidsdk.internal.data.model.StoryEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class StoryFetchCoordinator(private val scope: CoroutineScope) {
    private val lock = Any()
    private val persistenceMutex = Mutex()
    private val inFlightFetches = mutableMapOf<String, Deferred<Resource<List<StoryEntity>>>>()

    // Bumped on every cancellation so that stale fetches and writes can detect they are outdated.
    private var generation = 0L

    fun currentGeneration(): Long = synchronized(lock) { generation }

    fun ensureCurrent(expectedGeneration: Long) {
        if (synchronized(lock) { generation } != expectedGeneration) {
            throw CancellationException("Story fetch generation is no longer current")
        }
    }

    // Callers with the same request key share one in-flight fetch; only the first caller starts it.
    suspend fun singleFlight(
        requestKey: String,
        expectedGeneration: Long = currentGeneration(),
        fetch: suspend () -> Resource<List<StoryEntity>>,
    ): Resource<List<StoryEntity>> {
        // The lookup and the registration happen under one lock, so two callers with the same key
        // cannot both create a fetch.
        val registration = synchronized(lock) {
            ensureCurrent(expectedGeneration)
            val existing = inFlightFetches[requestKey]
            if (existing != null) {
                SharedFetchRegistration(
                    deferred = existing,
                    isOwner = false,
                )
            } else {
                // The fetch is created lazily and started only by the owner, outside the lock, so
                // it never runs while the lock is held.
                scope.async(start = CoroutineStart.LAZY) {
                    fetch()
                }.also { deferred ->
                    inFlightFetches[requestKey] = deferred
                }.let { deferred ->
                    SharedFetchRegistration(
                        deferred = deferred,
                        isOwner = true,
                    )
                }
            }
        }

        if (registration.isOwner) {
            registration.deferred.invokeOnCompletion {
                synchronized(lock) {
                    // The identity check stops an older fetch's completion from removing a newer
                    // fetch registered under the same key after cancelFetches.
                    if (inFlightFetches[requestKey] === registration.deferred) {
                        inFlightFetches.remove(requestKey)
                    }
                }
            }
            registration.deferred.start()
        }

        return registration.deferred.await()
    }

    fun cancelFetches() {
        val jobs = synchronized(lock) {
            generation += 1
            // The jobs are copied under the lock and cancelled outside it.
            inFlightFetches.values.toSet().also {
                inFlightFetches.clear()
            }
        }
        jobs.forEach { it.cancel() }
    }

    suspend fun <T> withPersistenceLock(
        expectedGeneration: Long,
        persist: suspend () -> T,
    ): T = persistenceMutex.withLock {
        // The check runs before and after persist, so a cancellation during the write surfaces as
        // CancellationException even though the write already ran.
        ensureCurrent(expectedGeneration)
        persist().also {
            ensureCurrent(expectedGeneration)
        }
    }

    private data class SharedFetchRegistration(
        val deferred: Deferred<Resource<List<StoryEntity>>>,
        val isOwner: Boolean,
    )
}
