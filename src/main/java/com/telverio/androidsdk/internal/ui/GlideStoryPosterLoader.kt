/*
 * Prefetches a poster URL into Glide's disk cache at low priority and reports the outcome through
 * a callback. Requests are started and cleared on the main thread, and calls from other threads
 * are posted there. One shared AtomicBoolean decides whether success, failure or cancellation
 * finishes the load first. The returned handle cancels the load and clears the request.
 */
package com.telverio.androidsdk.internal.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class GlideStoryPosterLoader : StoryPosterLoader {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun enqueue(
        context: Context,
        url: String,
        onComplete: (success: Boolean) -> Unit
    ): StoryPosterLoadHandle {
        // Without an application context, nothing is loaded: the callback gets false at once and
        // the returned handle does nothing.
        val appContext = context.applicationContext ?: run {
            onComplete(false)
            return StoryPosterLoadHandle {}
        }
        val isCompleted = AtomicBoolean(false)
        val requestManagerRef = AtomicReference<RequestManager?>()
        val targetRef = AtomicReference<Target<File>?>()

        fun startRequest() {
            // If a cancel arrives before a posted start runs, this returns without building any
            // request.
            if (isCompleted.get()) return
            val requestManager = Glide.with(appContext)
            requestManagerRef.set(requestManager)
            val target = requestManager
                .downloadOnly()
                .load(url)
                .priority(Priority.LOW)
                .addListener(object : RequestListener<File> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<File>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide's normal handling of the failure unchanged.
                        isCompleted.complete(onComplete, false)
                        return false
                    }

                    override fun onResourceReady(
                        resource: File,
                        model: Any,
                        target: Target<File>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        isCompleted.complete(onComplete, true)
                        return false
                    }
                })
                .preload()
            targetRef.set(target)
            // Cancelled while the request was being set up
            if (isCompleted.get()) {
                requestManager.clear(target)
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRequest()
        } else {
            mainHandler.post(::startRequest)
        }

        return StoryPosterLoadHandle {
            // Cancelling marks the load completed, so onComplete is never called after it, and a
            // second cancel does nothing. If the start has not yet stored the manager and target,
            // clearRequest returns early and startRequest clears the target instead.
            if (isCompleted.compareAndSet(false, true)) {
                fun clearRequest() {
                    val requestManager = requestManagerRef.get() ?: return
                    val target = targetRef.get() ?: return
                    requestManager.clear(target)
                }

                if (Looper.myLooper() == Looper.getMainLooper()) {
                    clearRequest()
                } else {
                    mainHandler.post(::clearRequest)
                }
            }
        }
    }

    private companion object {
        private fun AtomicBoolean.complete(
            onComplete: (success: Boolean) -> Unit,
            success: Boolean
        ) {
            // Only the first caller to flip the flag passes, so onComplete runs at most once, and
            // never after a cancel.
            if (compareAndSet(false, true)) {
                onComplete(success)
            }
        }
    }
}
