package com.telverio.androidsdk.internal.ui.interaction

/// Converts design or rendered dimensions into a scale factor relative to the
/// baseline of an [InteractionScaleSpec], then applies that factor to text
/// sizes and dp values.
internal object InteractionTextScale {
    /// Pure design-coordinate scale.
    fun scaleForDesignSize(
        designWidth: Int,
        designHeight: Int,
        spec: InteractionScaleSpec
    ): Float {
        return scaleForDesignDimensions(
            designWidth.toFloat(),
            designHeight.toFloat(),
            spec
        )
    }

    fun scaleForDesignDimensions(
        designWidth: Float,
        designHeight: Float,
        spec: InteractionScaleSpec
    ): Float {
        // Non-positive sizes give no usable measurement, so the scale is a neutral 1.
        if (designWidth <= 0f || designHeight <= 0f) return 1f

        // Use the tighter of the width / height baseline ratios.
        val widthScale = designWidth / spec.baselineWidth
        val heightScale = designHeight / spec.baselineHeight
        // For example, a 180x400 design against a 360x640 baseline gives min(0.5, 0.625) = 0.5,
        // which is clamped up to 0.55.
        return minOf(widthScale, heightScale).coerceIn(
            spec.minScale,
            spec.maxScale
        )
    }

    /// Rendered-pixel scale, clamped to the spec's scale range.
    fun scaleForRenderedSize(
        renderedWidthPx: Int,
        renderedHeightPx: Int,
        density: Float,
        spec: InteractionScaleSpec
    ): Float {
        if (renderedWidthPx <= 0 || renderedHeightPx <= 0 || density <= 0f) return 1f
        // Pixels are converted to dp first so they compare with the dp baseline. For example, 720
        // px at density 2 is 360 dp.
        val widthDp = renderedWidthPx / density
        val heightDp = renderedHeightPx / density

        // Use the tighter of the width / height baseline ratios.
        val widthScale = widthDp / spec.baselineWidth
        val heightScale = heightDp / spec.baselineHeight
        return minOf(widthScale, heightScale).coerceIn(
            spec.minScale,
            spec.maxScale
        )
    }

    /// Scales a text size, clamped between the passed minimum and maximum;
    /// by default it never exceeds the base size.
    fun scaledTextSizeSp(
        baseFontSize: Float,
        scale: Float,
        minFontSize: Float = 1f,
        maxFontSize: Float = baseFontSize
    ): Float {
        // With the defaults, 16 sp at scale 0.6 becomes 9.6 sp. It is never above 16 sp or below 1
        // sp.
        return scaledValue(
            baseValue = baseFontSize,
            scale = scale,
            minValue = minFontSize,
            maxValue = maxFontSize
        )
    }

    /// Same scaling rule for dp values such as insets.
    fun scaledDpValue(
        baseDpValue: Float,
        scale: Float,
        minDpValue: Float,
        maxDpValue: Float = baseDpValue
    ): Float {
        return scaledValue(
            baseValue = baseDpValue,
            scale = scale,
            minValue = minDpValue,
            maxValue = maxDpValue
        )
    }

    // When the maximum is below the minimum, only the maximum is applied.
    private fun scaledValue(
        baseValue: Float,
        scale: Float,
        minValue: Float,
        maxValue: Float
    ): Float {
        val scaledValue = baseValue * scale
        return if (maxValue < minValue) {
            // coerceIn throws when the maximum is below the minimum, so this branch applies only
            // the maximum.
            scaledValue.coerceAtMost(maxValue)
        } else {
            scaledValue.coerceIn(minValue, maxValue)
        }
    }
}
