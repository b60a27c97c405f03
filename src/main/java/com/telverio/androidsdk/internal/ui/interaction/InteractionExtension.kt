package com.telverio.androidsdk.internal.ui.interaction

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.telverio.androidsdk.internal.data.model.Font

fun CardView.applyInteractionSurfaceStyle() {
    // Setting the max elevation to the same value fixes the space that compat padding reserves for
    // the shadow.
    cardElevation = 8f
    maxCardElevation = 8f
    useCompatPadding = true
    preventCornerOverlap = false
}

/**
 * Sets the color of interaction TextView based on its background mode.
 * If mode is "light", text color is black else white.
 */
fun TextView.setTextColorMode(backgroundMode: String?) {
    if (backgroundMode == "light") setTextColor(Color.BLACK)
    else setTextColor(Color.WHITE)
}

/**
 * Fetches a corresponding emoji character for its name.
 */
fun String.toEmoji(): String? {
    // Returns null for names missing from the map. The lookup is case-sensitive.
    return emojiMap[this]
}

/**
 * Returns a style Typeface for a specified font with emphasis and font weight.
 */
internal fun Font.getStyle(typeface: Typeface?): Typeface {
    val isItalic = emphasis?.italic ?: false
    val isBold = emphasis?.bold ?: false
    // A trailing numeric segment of the family name, such as "inter_700" giving 700, takes
    // precedence over the fontWeight field. A name without one falls back to that field.
    val fontWeight = fontFamily?.split('_')?.lastOrNull()?.toIntOrNull() ?: fontWeight

    val style = when {
        isItalic && isBold -> Typeface.BOLD_ITALIC
        isItalic -> Typeface.ITALIC
        isBold -> Typeface.BOLD
        else -> Typeface.NORMAL
    }

    // The weight-based create overload needs API 28. Older devices, and fonts without a weight,
    // get only the four-way bold/italic style.
    return if (fontWeight != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(typeface, fontWeight, isItalic)
    } else {
        Typeface.create(typeface, style)
    }
}

/**
 * Returns a System Color Int from a list of RGBA colours.
 */
internal fun List<Float?>.getColor(alpha: Float = 1f): Int {
    // Indices 0-2 are used as 0-255 channel values and index 3 as a 0-1 alpha. A null channel
    // becomes 255, and a list shorter than four throws. For example, [10, 20, 30, 0.5] gives alpha
    // 127.
    val alpha = ((this[3] ?: alpha) * 255).toInt()
    val red = this[0]?.toInt() ?: 255
    val green = this[1]?.toInt() ?: 255
    val blue = this[2]?.toInt() ?: 255
    return Color.argb(alpha, red, green, blue)
}

/**
 * Returns a System Color Int from a list of RGBA colours, or white if the list is null or empty.
 */
internal fun List<Int>?.getColor(): Int {
    // A non-empty list still needs four entries. Index 3 is multiplied by 255, so it gives a valid
    // alpha only when it is 0 or 1.
    if (this.isNullOrEmpty()) return Color.WHITE

    return Color.argb(
        this[3] * 255,
        this[0],
        this[1],
        this[2]
    )
}

/**
 * Returns a [InteractionView.InteractionShapeType] from a Shape Name.
 */
internal fun String?.getShapeType(): InteractionView.InteractionShapeType {
    // Null and unknown names fall back to rounded.
    return when (this) {
        "pill" -> InteractionView.InteractionShapeType.pill
        "rounded" -> InteractionView.InteractionShapeType.rounded
        "sharp" -> InteractionView.InteractionShapeType.sharp
        else -> InteractionView.InteractionShapeType.rounded
    }
}

/// Maps emoji names to their Unicode characters.
private val emojiMap = mapOf(
    "starStruck" to "\uD83E\uDD29",
    "smilingFaceWithHeartEyes" to "\uD83D\uDE0D",
    "smilingFaceWithSunglasses" to "\uD83D\uDE0E",
    "partyingFace" to "\uD83E\uDD73",
    "faceWithTearsOfJoy" to "\uD83D\uDE02",
    "beamingFaceWithSmilingEyes" to "\uD83D\uDE01",
    "grinningFaceWithBigEyes" to "\uD83D\uDE03",
    "relievedFace" to "\uD83D\uDE0C",
    "eyes" to "\uD83D\uDC40",
    "thinkingFace" to "\uD83E\uDD14",
    "astonishedFace" to "\uD83D\uDE32",
    "cryingFace" to "\uD83D\uDE22",
    "loudlyCryingFace" to "\uD83D\uDE2D",
    "poutingFace" to "\uD83D\uDE21",
    "faceScreamingInFear" to "\uD83D\uDE31",
    "nauseatedFace" to "\uD83E\uDD22",
    "flexedBiceps" to "\uD83D\uDCAA",
    "raisingHands" to "\uD83D\uDE4C",
    "clappingHands" to "\uD83D\uDC4F",
    "thumbsUp" to "\uD83D\uDC4D",
    "fire" to "\uD83D\uDD25",
    "redHeart" to "\u2764\uFE0F",
    "partyPopper" to "\uD83C\uDF89"
)
