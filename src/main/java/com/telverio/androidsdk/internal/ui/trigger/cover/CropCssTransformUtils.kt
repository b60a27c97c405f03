/*
 * Turns CSS strings into cover-cropping numbers: a scale factor that defaults to 1, and a focal
 * point as x and y fractions in 0..1. For object-position, each token goes to parseX or parseY,
 * which try keywords, then percentages, then pixels divided by the view size, clamping numbers to
 * 0..1. Parts that cannot be parsed fall back to 0.5.
 */
package com.telverio.androidsdk.internal.ui.trigger.cover

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Parses CSS transform for scale(n) (e.g. "transform: scale(2)" or "scale(1.5)").
 */
fun parseScaleFromCssTransform(transform: String?): Float {
    if (transform.isNullOrBlank()) return 1f
    // Only the first scale(...) holding just digits and dots matches, so "scale(1.5.2)" matches
    // but fails toFloatOrNull and yields 1.
    val match = Regex("""scale\(([\d.]+)\)""").find(transform)
    return match?.groupValues?.getOrNull(1)?.toFloatOrNull() ?: 1f
}

/**
 * Parses CSS object-position into element-space focal point in 0..1 (x from left, y from top).
 * Supports keywords, % and px (px are mapped using view size). Returns null when value is blank.
 */
fun parseObjectPositionToFractions(objectPosition: String?, viewWidth: Float, viewHeight: Float): Pair<Float, Float>? {
    if (objectPosition.isNullOrBlank()) return null
    val normalized = objectPosition.trim().lowercase(Locale.ROOT).replace(",", " ")
    val tokens = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }
    if (tokens.isEmpty()) return null

    // A lone vertical keyword sets y and centres x, while any other lone token is read as x, so
    // "top" gives (0.5, 0).
    if (tokens.size == 1) {
        val token = tokens[0]
        return when {
            isVerticalKeyword(token) -> 0.5f to (parseY(viewHeight, token) ?: 0.5f)
            isHorizontalKeyword(token) -> (parseX(viewWidth, token) ?: 0.5f) to 0.5f
            else -> (parseX(viewWidth, token) ?: 0.5f) to 0.5f
        }
    }

    val t0 = tokens[0]
    val t1 = tokens[1]
    val xFromT0 = parseX(viewWidth, t0)
    val yFromT1 = parseY(viewHeight, t1)
    if (xFromT0 != null && yFromT1 != null) return xFromT0 to yFromT1

    // Tried when the first order fails, so swapped pairs work: "top left" takes x from "left" and
    // y from "top", giving (0, 0).
    val xFromT1 = parseX(viewWidth, t1)
    val yFromT0 = parseY(viewHeight, t0)
    if (xFromT1 != null && yFromT0 != null) return xFromT1 to yFromT0

    return (xFromT0 ?: xFromT1 ?: 0.5f) to (yFromT1 ?: yFromT0 ?: 0.5f)
}

private fun clamp01(v: Float): Float = max(0f, min(1f, v))

private fun parsePercent(token: String): Float? {
    if (!token.endsWith("%")) return null
    val raw = token.removeSuffix("%").toFloatOrNull() ?: return null
    // Percentages are divided by 100, so "50%" gives 0.5 and "1%" gives 0.01.
    val normalized = raw / 100f
    return clamp01(normalized)
}

private fun parsePx(token: String, denom: Float): Float? {
    // A zero or negative size cannot map pixels, so the token is rejected; "100px" with a size of
    // 400 gives 0.25.
    if (denom <= 0f) return null
    val raw = when {
        token.endsWith("px") -> token.removeSuffix("px")
        token == "0" -> "0"
        else -> return null
    }
    val px = raw.toFloatOrNull() ?: return null
    return clamp01(px / denom)
}

private fun parseX(viewWidth: Float, token: String): Float? = when (token) {
    "left" -> 0f
    "center" -> 0.5f
    "right" -> 1f
    else -> parsePercent(token) ?: parsePx(token, viewWidth)
}

private fun parseY(viewHeight: Float, token: String): Float? = when (token) {
    "top" -> 0f
    "center" -> 0.5f
    "bottom" -> 1f
    else -> parsePercent(token) ?: parsePx(token, viewHeight)
}

private fun isVerticalKeyword(token: String): Boolean = token == "top" || token == "bottom"

private fun isHorizontalKeyword(token: String): Boolean = token == "left" || token == "right"
