/*
 * Turns a millisecond position and duration into "mm:ss / mm:ss" text, with an option to color the
 * separator and the total.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.util.concurrent.TimeUnit

internal object VerticalPlayerTimeFormatter {

    fun format(positionMs: Long, durationMs: Long): String =
        "${positionMs.toClock()} / ${durationMs.toClock()}"

    fun formatStyled(
        positionMs: Long,
        durationMs: Long,
        totalColor: Int,
    ): CharSequence {
        val currentText = positionMs.toClock()
        val totalText = durationMs.toClock()
        val full = "$currentText / $totalText"
        return SpannableString(full).apply {
            // The span starts right after the current time, so "01:05 / 03:20" colors indices 5 to
            // 13.
            setSpan(
                ForegroundColorSpan(totalColor),
                currentText.length,
                full.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    private fun Long.toClock(): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(coerceAtLeast(0L))
        // Minutes do not wrap into hours, so 3,725,000 ms gives 62:05, and negative values show as
        // 00:00.
        return "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}
