/*
 * A compound button: a horizontal, centered LinearLayout holding an icon followed by a text label,
 * made clickable and focusable itself so that touches and focus land on the container rather than
 * on its children. Its setters forward color, text size, drawable and icon dimensions to the
 * matching child view.
 */
package com.telverio.androidsdk.internal.ui.interaction.reply

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telverio.androidsdk.internal.ui.getDp

/**
 * The default style attribute is the platform button style, so a plain constructor call picks up
 * the theme's button background and padding.
 */
internal class ReplyButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView = ImageView(context)
    val textView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER

        val iconParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(iconView, iconParams)

        val textParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            // Puts a gap, converted by getDp, between the icon and the label.
            leftMargin = 8.getDp()
        }
        addView(textView, textParams)

        isClickable = true
        isFocusable = true
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    fun setTextSize(size: Float) {
        // The size is read as scaled pixels, so the label follows the user's font scale setting.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    fun setLeftIcon(drawable: Drawable?) {
        iconView.setImageDrawable(drawable)
    }

    /**
     * Values are raw pixels; the icon's layoutParams are never null here because addView in init
     * has already assigned them.
     */
    fun setIconSize(width: Int, height: Int) {
        val params = iconView.layoutParams
        params.width = width
        params.height = height
        iconView.layoutParams = params
    }
}
