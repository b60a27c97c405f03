/*
 * Draws a row of chapter segments whose fill (0–100) follows an ExoPlayer's position, and reports
 * chapter changes through callbacks. setProgressList stores the (start, end) pairs in seconds and
 * sizes progressValues. startProgress then polls updateProgress on the main thread every 100 ms,
 * which rewrites that array, fires callbacks and invalidates so onDraw repaints. Navigation and
 * reset methods write the same array and index fields directly. Polling does nothing until a
 * player is assigned.
 */
package com.telverio.androidsdk.internal.ui.feed.content.chapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.telverio.androidsdk.FeedProgressConfiguration
import com.telverio.androidsdk.internal.ui.getDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.round

internal class SegmentedProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        private const val UPDATE_INTERVAL_MS = 100L
        /**
         * Expressed in seconds and multiplied by 1000 at use, so the end-of-chapter tolerance is 1
         * ms.
         */
        private const val EPSILON_SECONDS = 0.001F
        /**
         * A chapter with 200 ms or less remaining triggers onBeforeChapterChanged.
         */
        private const val BEFORE_CHAPTER_CHANGED_WINDOW_MS = 200F
    }

    // region --- Dependencies ---
    private val separatedSizePx = getDp(2).toFloat()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val segmentBounds = RectF()

    // region --- State ---
    private var progressValues = intArrayOf()
    /**
     * Index for which onBeforeChapterChanged has already fired, or -1; it keeps the callback from
     * firing on every tick inside the window.
     */
    private var lastBeforeAdvanceNotifiedIndex = -1
    private var lastChapterIndex = 0
    /**
     * Chapter last reported through chapterChanged; -1 makes the next matched chapter count as a
     * change.
     */
    private var previousIndex = -1
    /**
     * When true, leaving a chapter forces its segment to full in updateProgress.
     */
    private var isGoingForward = true
    private var progressConfiguration: FeedProgressConfiguration? = null
    // endregion

    // region --- Callbacks ---
    var chapters: List<Pair<Float, Float>> = emptyList()
        private set
    var player: ExoPlayer? = null
    var chapterChanged: ((idx: Int) -> Unit) = {}
    var interactionChapter: ((idx: Int) -> Unit) = {}
    var onBeforeChapterChanged: (() -> Unit)? = null
    // endregion

    // region --- Jobs ---
    private var updateJob = Job()
    /**
     * Main.immediate keeps every progress write and invalidate on the UI thread; startProgress
     * rebuilds this scope once its job is cancelled.
     */
    private var updateScope = CoroutineScope(Dispatchers.Main.immediate + updateJob)
    private var loopJob: Job? = null
    // endregion

    // region --- Init ---
    init {
        id = generateViewId()
    }
    // endregion

    // region --- API ---
    fun setupProgressUI(configuration: FeedProgressConfiguration) {
        progressConfiguration = configuration
        backgroundPaint.color = configuration.progressColor
        progressPaint.color = configuration.progressFillColor
        requestLayout()
        invalidate()
    }

    fun beginPlaybackVisit() {
        // Makes the next tick report chapterChanged even if playback is still in the same chapter.
        previousIndex = -1
    }

    fun refreshProgress() {
        updateProgress()
    }
    //endregion

    // region --- Config ---
    fun setProgressList(value: List<Pair<Float, Float>>) {
        chapters = value
        // A fresh zeroed array sized to the chapters; setProgressValue ignores indices outside it,
        // so it must match chapters.
        progressValues = IntArray(value.size)
        lastBeforeAdvanceNotifiedIndex = -1
        lastChapterIndex = 0
        previousIndex = -1
        isGoingForward = true
        requestLayout()
        invalidate()
    }
    // endregion

    // region --- View ---
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height comes from the configured thickness converted with getDp; without a configuration
        // it falls back to the minimum height.
        val desiredHeight = progressConfiguration?.let { getDp(it.progressThickness) }
            ?: suggestedMinimumHeight
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (chapters.isEmpty() || width <= paddingLeft + paddingRight) return

        // region --- Bounds ---
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        if (bottom <= top) return

        // n segments need n − 1 gaps; e.g. 300 px of content, 3 chapters and a 4 px gap give (300
        // − 8) / 3 ≈ 97.3 px per segment.
        val gaps = separatedSizePx * (chapters.size - 1).coerceAtLeast(0)
        val segmentWidth = ((right - left - gaps) / chapters.size).coerceAtLeast(0F)
        val radius = progressConfiguration?.let { getDp(it.progressRadius).toFloat() } ?: 0F
        // endregion

        // region --- Draw ---
        chapters.indices.forEach { i ->
            val startX = left + i * (segmentWidth + separatedSizePx)
            val endX = startX + segmentWidth
            segmentBounds.set(startX, top, endX, bottom)

            canvas.drawRoundRect(segmentBounds, radius, radius, backgroundPaint)

            val progress = progressValues[i]
            // Stored values are percentages, so 50 on a 97.3 px segment fills about 48.7 px.
            val fillWidth = segmentWidth * (progress / 100f)
            val fillEndX = startX + fillWidth

            if (fillEndX > startX) {
                // Clipping and then drawing the whole rounded rect keeps the left corners rounded
                // while cutting the fill straight; restoring stops the clip leaking into later
                // segments.
                val checkpoint = canvas.save()
                canvas.clipRect(startX, top, fillEndX, bottom)
                canvas.drawRoundRect(segmentBounds, radius, radius, progressPaint)
                canvas.restoreToCount(checkpoint)
            }
        }
        // endregion
    }
    // endregion

    // region --- Lifecycle ---
    fun startProgress() {
        // A second call while polling is ignored, so only one loop runs.
        if (isUpdating) return
        isUpdating = true

        // onDestroy and onDetachedFromWindow cancel updateJob, and launching in a cancelled scope
        // would do nothing, so a new job and scope are made.
        if (!updateJob.isActive) {
            updateJob = Job()
            updateScope = CoroutineScope(Dispatchers.Main.immediate + updateJob)
        }

        loopJob?.cancel()
        loopJob = updateScope.launch {
            // Stops on cancellation or once pauseProgress clears the flag; the flag is only
            // rechecked after each delay.
            while (isActive && isUpdating) {
                updateProgress()
                delay(UPDATE_INTERVAL_MS)
            }
        }
    }
    // endregion

    // region --- Source of truth ---
    fun pauseProgress() {
        isUpdating = false
    }

    fun initChapterProgress() {
        renderChapterStart(lastChapterIndex)
    }

    fun renderChapterStart(chapterIndex: Int) {
        // Out-of-range indices, including any index when chapters is empty, leave all state
        // untouched.
        if (chapterIndex !in chapters.indices) return
        lastChapterIndex = chapterIndex

        var changed = false
        // For chapterIndex 2 of 4 this gives [100, 100, 0, 0].
        progressValues.indices.forEach { index ->
            val value = when {
                index < chapterIndex -> 100
                else -> 0
            }
            // setProgressValue sits on the left of || so it runs for every index even after a
            // change was found.
            changed = setProgressValue(index, value) || changed
        }
        if (changed) invalidate()
    }

    fun renderChapterNavigation(chapterIndex: Int, isForward: Boolean) {
        isGoingForward = isForward
        // Clearing this lets the before-change callback fire again for the chapter reached by
        // navigation.
        lastBeforeAdvanceNotifiedIndex = -1
        renderChapterStart(chapterIndex)
    }

    fun lastChapter(): Long {
        // Falls back to 0 when ChapterTimeline.startPositionMs yields null.
        return ChapterTimeline.startPositionMs(chapters, lastChapterIndex) ?: 0L
    }

    fun getLastChapterIndex(): Int = lastChapterIndex

    fun resetChapterProgress(index: Int) {
        if (setProgressValue(index, 0)) invalidate()
    }

    fun resetAllProgress() {
        // Checked before zeroing so the view only redraws if something was filled.
        val changed = progressValues.any { it != 0 }
        progressValues.fill(0)
        lastBeforeAdvanceNotifiedIndex = -1
        lastChapterIndex = 0
        previousIndex = -1
        isGoingForward = true
        if (changed) invalidate()
    }

    fun resetProgressForChapter(index: Int) {
        resetAllProgress()
        if (chapters.isEmpty()) return
        // Clamped, so e.g. index 9 with 4 chapters starts chapter 3.
        renderChapterStart(index.coerceIn(chapters.indices))
    }

    fun setLastChapterIndex(index: Int) {
        // coerceIn on the empty range of an empty list would throw, hence the early return.
        if (chapters.isEmpty()) return
        lastChapterIndex = index.coerceIn(chapters.indices)
    }

    fun saveChapterRead(index: Int = -1) {
        // Without a player, lastChapterIndex stays as it was.
        val exo = player ?: return
        lastChapterIndex = if (index in chapters.indices) {
            index
        } else {
            ChapterTimeline.resolveIndex(chapters, exo.currentPosition, lastChapterIndex)
        }
    }

    fun getChapterProgress(index: Int): Double {
        // Returns a fraction 0.0–1.0; an unknown index counts as 0.
        return (progressValues.getOrNull(index) ?: 0) / 100.0
    }

    fun getStoryProgress(): Double {
        // Average fill, e.g. [100, 50, 0] gives 150 / 100 / 3 = 0.5.
        return if (progressValues.isEmpty()) 0.0
        else progressValues.sum() / 100.0 / progressValues.size
    }

    fun getRemainingTime(): Long {
        val exo = player ?: return 0L
        val now = exo.currentPosition

        // Ranges are half-open in ms, so a position exactly at a chapter's end does not match it;
        // chapter (10, 20) at 12 500 ms gives 20 000 − 12 500 = 7 500.
        val nowIndex = chapters.indexOfFirst { (start, end) ->
            ((start * 1000f)..<(end * 1000f)).contains(now.toFloat())
        }
        if (nowIndex !in chapters.indices) return 0L
        val (_, endS) = chapters.getOrNull(nowIndex) ?: return 0L
        val endMs = endS * 1000f
        val remaining = endMs - now
        return (remaining).toLong().coerceAtLeast(0)
    }
    // endregion

    // region --- Cleanup ---
    fun onDestroy() {
        // Only the job is cancelled; a later startProgress builds a new one.
        updateJob.cancel()
        previousIndex = -1
        player = null
        isUpdating = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isUpdating = false
        updateJob.cancel()
    }
    // endregion

    // region --- Internals ---
    private var isUpdating = false

    /**
     * Recomputes every segment from the player position, finds the chapter being played, and fires
     * chapterChanged once per change but interactionChapter on every matched tick.
     */
    private fun updateProgress() {
        val player = player ?: return
        val currentMs = player.currentPosition.toFloat()
        if (chapters.isEmpty()) return

        var actualCurrentIndex = -1
        var changed = false

        chapters.forEachIndexed { index, (startSec, endSec) ->
            val startMs = startSec * 1000f
            val endMs = endSec * 1000f

            when {
                // A chapter within 1 ms of its end is shown full without becoming the current
                // chapter.
                currentMs >= endMs - EPSILON_SECONDS * 1000f -> {
                    changed = setProgressValue(index, 100) || changed
                }
                currentMs >= startMs && currentMs < endMs -> {
                    val chapterDurationMs = endMs - startMs
                    // E.g. chapter 10–20 s at 12 500 ms: 2 500 × 100 / 10 000 = 25.
                    val computed = when {
                        chapterDurationMs <= 0f -> 100
                        else -> round(
                            ((currentMs - startMs) * 100f / chapterDurationMs).coerceIn(0f, 100f)
                        ).toInt()
                    }
                    changed = setProgressValue(index, computed) || changed
                    actualCurrentIndex = index

                    val remainingMs = endMs - currentMs
                    // The callback fires once on entering the 200 ms window; moving back out (such
                    // as a seek) clears the marker so it can fire again.
                    when {
                        remainingMs <= BEFORE_CHAPTER_CHANGED_WINDOW_MS &&
                            lastBeforeAdvanceNotifiedIndex != index -> {
                            onBeforeChapterChanged?.invoke()
                            lastBeforeAdvanceNotifiedIndex = index
                        }
                        remainingMs > BEFORE_CHAPTER_CHANGED_WINDOW_MS &&
                            lastBeforeAdvanceNotifiedIndex == index -> {
                            lastBeforeAdvanceNotifiedIndex = -1
                        }
                    }
                }
                else -> {
                    // Chapters not yet reached, or left behind by seeking back, drop to 0.
                    changed = setProgressValue(index, 0) || changed
                }
            }
        }

        // At the end of the last chapter no chapter matched the in-progress branch, so the last
        // one is treated as current.
        if (actualCurrentIndex == -1 && currentMs >= (chapters.last().second * 1000f) - EPSILON_SECONDS * 1000f) {
            actualCurrentIndex = chapters.lastIndex
        }

        // Notify only when the current chapter truly changes
        if (actualCurrentIndex != -1 && previousIndex != actualCurrentIndex) {
            // Moving forward forces the chapter just left to full, even if no tick caught its end;
            // moving backward leaves its computed value.
            if (isGoingForward) {
                if (previousIndex in chapters.indices) {
                    changed = setProgressValue(previousIndex, 100) || changed
                }
            }
            lastChapterIndex = actualCurrentIndex
            previousIndex = actualCurrentIndex
            chapterChanged(actualCurrentIndex)
        }

        if (actualCurrentIndex != -1) {
            interactionChapter(actualCurrentIndex)
        }

        if (changed) invalidate()
    }

    private fun setProgressValue(index: Int, value: Int): Boolean {
        // Returns true only when the stored value actually changed; values are clamped to 0–100
        // and out-of-range indices are ignored.
        if (index !in progressValues.indices) return false
        val boundedValue = value.coerceIn(0, 100)
        if (progressValues[index] == boundedValue) return false
        progressValues[index] = boundedValue
        return true
    }
    // endregion
}
