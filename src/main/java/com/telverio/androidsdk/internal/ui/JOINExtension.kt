package com.telverio.androidsdk.internal.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.text.TextUtils
import android.util.Patterns
import java.util.Locale

/**
 * Multiplies by density and truncates: 10 at density 2.0 gives 20.
 */
fun Int.getDp(): Int =
    (this * systemDensity).toInt()

fun Double.getDp(): Int =
    (this * systemDensity).toInt()

fun Float.getDp(): Float =
    this * systemDensity

/**
 * Divides by density and truncates: 25 at density 2.0 gives 12.
 */
fun Int.getPx(): Int =
    (this / systemDensity).toInt()

fun Double.getPx(): Int =
    (this / systemDensity).toInt()

fun Float.getPx(): Float =
    (this / systemDensity)

/**
 * Call forms of the conversions above, for the views that size themselves inline.
 * JVM names differ because the receiver forms compile to the same static signatures.
 */
@JvmName("dpOf")
fun getDp(value: Int): Int =
    value.getDp()

@JvmName("dpOf")
fun getDp(value: Float): Float =
    value.getDp()

@JvmName("pxOf")
fun getPx(value: Float): Float =
    value.getPx()

/**
 * Null gives fully opaque 255; 0.5 gives 127; values outside 0..1 throw.
 */
fun Float?.convertAlpha(): Int =
    this?.let {
        require(it in 0.0f..1.0f) { "Illegal value for alpha: $this" }
        (it * 255).toInt()
    } ?: 255

/**
 * get systemDensity
 */
private val systemDensity
    get() =
        Resources.getSystem().displayMetrics.density

/**
 * Looks through only one wrapper level; unwrapActivity walks the whole chain.
 */
fun Context.getActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext as? Activity
        else -> null
    }
}

fun Context.unwrapActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }

fun String.isEmailString() = !TextUtils.isEmpty(this) &&
    Patterns.EMAIL_ADDRESS.matcher(lowercase(Locale.ROOT)).matches()

fun String.trimNewLines(): String {
    val regex = "\\r?\\n".toRegex()
    return replace(regex, "")
}

/**
 * Replaces any existing alpha; 0.5 gives 127 in the top byte, and out-of-range values are clamped.
 */
fun Int.withAlpha(alpha: Double): Int {
    val alphaInt = (alpha * 255).toInt().coerceIn(0, 255)
    val colorWithoutAlpha = this and 0xFFFFFF
    return colorWithoutAlpha or (alphaInt shl 24)
}

/** The analytics listener's payload holds no nulls: entries whose value is null are left out. */
internal fun Map<String, Any?>.withoutNulls(): Map<String, Any> =
    entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
