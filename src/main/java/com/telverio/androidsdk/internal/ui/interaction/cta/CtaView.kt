package com.telverio.androidsdk.internal.ui.interaction.cta

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.interaction.InteractionScaleSpec
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle
import com.telverio.androidsdk.internal.ui.interaction.getShapeType

/**
 * A call-to-action button: a card holding a centred row of an optional start icon, the label and
 * an optional end icon. The renderer fills it and handles the click.
 */
internal class CtaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : InteractionView(context, attrs, defStyleAttr) {

    private val sizingSpec = InteractionScaleSpec(baselineWidth = 240f, baselineHeight = 56f)

    internal val cardLayout = CardView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        applyInteractionSurfaceStyle()
        setCardBackgroundColor(Color.WHITE)
    }

    internal val startImageView = ImageView(context).apply { visibility = GONE }
    internal val endImageView = ImageView(context).apply { visibility = GONE }

    internal val labelTextView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private val contentLayout = LinearLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(startImageView)
        addView(labelTextView)
        addView(endImageView)
    }

    /**
     * The corner radius follows the shape name, as for the other interactions: pill 22dp,
     * rounded 12dp, sharp 0.
     */
    internal var shape: String? = null
        set(value) {
            field = value
            cardLayout.radius = value.getShapeType().radius.getDp()
        }

    internal var startIcon: String? = null
        set(value) {
            field = value
            showIcon(startImageView, value)
        }

    internal var endIcon: String? = null
        set(value) {
            field = value
            showIcon(endImageView, value)
        }

    init {
        cardLayout.addView(contentLayout)
        addView(cardLayout)
    }

    /**
     * Scales the label from its design font size to the view's design size; the icons follow the
     * label so they stay the height of its text.
     */
    internal fun applySizing(fontSize: Float) {
        val textSizeSp = scaledTextSizeForDesignSize(fontSize, sizingSpec, minFontSize = 8f)
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        val iconSizePx = (labelTextView.textSize * 1.2f).toInt()
        val spacingPx = (labelTextView.textSize / 3).toInt()
        startImageView.layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx).apply {
            marginEnd = spacingPx
        }
        endImageView.layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx).apply {
            marginStart = spacingPx
        }
        contentLayout.setPadding(spacingPx * 2, 0, spacingPx * 2, 0)
    }

    /**
     * Icon names are those of the shopping button; an unknown name shows no icon.
     */
    private fun showIcon(imageView: ImageView, name: String?) {
        val resId = when (name) {
            "ShoppingCart" -> R.drawable.ic_join_shopping_cart
            "ShoppingBasket" -> R.drawable.ic_join_shopping_basket
            "ShoppingBag" -> R.drawable.ic_join_shopping_bag
            "Eye" -> R.drawable.ic_join_eye
            "storefront" -> R.drawable.ic_join_storefront
            else -> null
        }
        if (resId != null) imageView.setImageResource(resId)
        imageView.visibility = if (resId != null) VISIBLE else GONE
    }
}
