/*
 * Runs tasks one at a time on an executor, which is single-threaded by default, until the worker
 * is released. execute() reports false once the worker is released or the executor rejects the
 * task.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class SerializedResourceWorker(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    private val released = AtomicBoolean(false)

    fun isReleased(): Boolean = released.get()

    fun execute(task: () -> Unit): Boolean {
        if (released.get()) return false
        return try {
            executor.execute {
                // Checked again on the worker thread, so a task queued before release() but
                // started after it is skipped.
                if (!released.get()) task()
            }
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    fun release(cleanup: () -> Unit) {
        // Only the first call queues cleanup behind any pending tasks and then shuts the executor
        // down.
        if (!released.compareAndSet(false, true)) return
        executor.execute {
            cleanup()
        }
        executor.shutdown()
    }
}
