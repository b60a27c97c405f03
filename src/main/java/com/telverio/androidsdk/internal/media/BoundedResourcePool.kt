/*
 * Pools reusable resources under one reentrant lock. acquire prefers the oldest idle item and
 * tracks it as active. release returns an item to the idle queue only while the idle and total
 * limits and tryRetain allow; otherwise it disposes the item. Every true from tryRetain is matched
 * by exactly one later onIdleRemoved, whether the item leaves the idle queue or its preparation
 * fails. Changing limits trims the idle queue at once.
 */
package com.telverio.androidsdk.internal.media

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Object pool with serialized acquire/release/dispose semantics.
 *
 * [active] means the resource is handed to a caller. [idle] means it is reusable and retained
 * within explicit [maxIdle] and optional [maxTotal] limits. Total is `active + idle`.
 */
internal class BoundedResourcePool<T : Any>(
    initialMaxIdle: Int,
    private val dispose: (T) -> Unit,
    initialMaxTotal: Int? = null,
    private val tryRetain: () -> Boolean = { true },
    private val onIdleRemoved: () -> Unit = {},
    private val prepareForIdle: (T) -> Unit = {},
) {
    // Held while create, dispose and the hooks run, so slow callbacks block other threads.
    // Reentrancy lets a callback call back into the pool on the same thread.
    private val lock = ReentrantLock()
    // Membership is by identity (===), so equal but distinct objects are tracked separately.
    private val active = mutableListOf<T>()
    private val idle = ArrayDeque<T>()

    // Negative values clamp to 0, and a maxIdle of 0 means nothing is ever kept idle.
    private var maxIdle = initialMaxIdle.coerceAtLeast(0)
    // null means no cap. The cap limits retention only, never acquire.
    private var maxTotal = initialMaxTotal?.coerceAtLeast(0)

    data class Stats(
        val inUse: Int,
        val idle: Int,
        val total: Int,
    )

    fun configureMaxIdle(value: Int) = lock.withLock {
        maxIdle = value.coerceAtLeast(0)
        trimIdle()
    }

    fun configureLimits(
        maxIdle: Int,
        maxTotal: Int?,
    ) = lock.withLock {
        this.maxIdle = maxIdle.coerceAtLeast(0)
        this.maxTotal = maxTotal?.coerceAtLeast(0)
        trimIdle()
    }

    fun acquire(create: () -> T): T = lock.withLock {
        val resource = if (idle.isNotEmpty()) {
            val reused = idle.removeFirst()
            onIdleRemoved()
            reused
        } else {
            create()
        }

        // Prevents a duplicate entry when create returns an object that is already active.
        if (active.none { it === resource }) {
            active.add(resource)
        }
        resource
    }

    fun release(resource: T): Unit = lock.withLock {
        // Unknown or already released resources are ignored, so a double release neither disposes
        // nor requeues.
        if (!active.removeIdentity(resource)) return

        if (idle.any { it === resource }) return

        // Example: with maxIdle 2 and maxTotal 3, after removal active is 1 and idle is 1. Since 1
        // < 2 and 1 + 1 < 3, the item is kept.
        if (canRetainAnotherIdleResource() && tryRetain()) {
            try {
                prepareForIdle(resource)
                idle.addLast(resource)
            } catch (cause: Throwable) {
                onIdleRemoved()
                dispose(resource)
                throw cause
            }
        } else {
            dispose(resource)
        }
    }

    // Unlike release, this disposes even when the resource is tracked in neither collection.
    fun discard(resource: T) = lock.withLock {
        active.removeIdentity(resource)
        if (idle.removeIdentity(resource)) onIdleRemoved()
        dispose(resource)
    }

    fun clear() = lock.withLock {
        active.forEach(dispose)
        active.clear()
        clearIdleLocked()
    }

    fun clearIdle() = lock.withLock {
        clearIdleLocked()
    }

    fun stats(): Stats = lock.withLock {
        Stats(
            inUse = active.size,
            idle = idle.size,
            total = active.size + idle.size,
        )
    }

    // Drops the oldest idle items until both limits hold. Active items are untouched, so the total
    // can stay above maxTotal once idle is empty.
    private fun trimIdle() {
        while (idle.isNotEmpty() && exceedsRetentionLimit()) {
            dispose(idle.removeFirst())
            onIdleRemoved()
        }
    }

    private fun clearIdleLocked() {
        while (idle.isNotEmpty()) {
            dispose(idle.removeFirst())
            onIdleRemoved()
        }
    }

    private fun canRetainAnotherIdleResource(): Boolean {
        if (idle.size >= maxIdle) return false
        return maxTotal?.let { limit -> active.size + idle.size < limit } ?: true
    }

    private fun exceedsRetentionLimit(): Boolean {
        if (idle.size > maxIdle) return true
        return maxTotal?.let { limit -> active.size + idle.size > limit } ?: false
    }

    private fun MutableList<T>.removeIdentity(resource: T): Boolean {
        val index = indexOfFirst { it === resource }
        if (index < 0) return false
        removeAt(index)
        return true
    }

    // Rebuilds the deque, dropping only the first identical element and keeping the rest in order.
    private fun ArrayDeque<T>.removeIdentity(resource: T): Boolean {
        val retained = ArrayDeque<T>(size)
        var removed = false
        while (isNotEmpty()) {
            val item = removeFirst()
            if (!removed && item === resource) {
                removed = true
            } else {
                retained.addLast(item)
            }
        }
        addAll(retained)
        return removed
    }
}
