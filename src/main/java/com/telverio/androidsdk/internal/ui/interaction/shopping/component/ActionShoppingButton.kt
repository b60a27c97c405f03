/*
 * Builds a shopping action button in code, with a cart icon and a bold one-line white label side
 * by side, and a white spinner that can take their place while work is pending. No children are
 * attached at construction, so initView must run before anything shows, and it sizes everything
 * from a scale factor. After that, setIcon, setIconVisible and launchLoader switch which children
 * are visible.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping.component

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible

import com.telverio.androidsdk.R

class ActionShoppingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The spinner starts hidden and is tinted white, using BlendModeColorFilter on API 29 and
     * later and the deprecated PorterDuff call below that.
     */
    private val loader = ProgressBar(context).apply {
        // Each child gets a generated id because ConstraintSet finds views only by id.
        id = View.generateViewId()
        isIndeterminate = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            indeterminateDrawable.colorFilter =
                BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }

        visibility = View.GONE
    }
    private val imageView = ImageView(context).apply {
        id = View.generateViewId()
        setImageResource(R.drawable.ic_join_shopping_cart)
    }
    /**
     * The label is public so callers can change it; it defaults to the add-to-cart string and ends
     * in an ellipsis when it runs past one line.
     */
    val textView = TextView(context).apply {
        id = View.generateViewId()
        isAllCaps = false
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        text = context.getString(R.string.str_join_add_to_cart)
    }

    /**
     * Every size is multiplied by scale and cut by toInt, so a scale of 1.5 gives a 51 px height,
     * 18 px side padding, a 24 px icon and a 36 px spinner, while 1.25 turns 42.5 into 42.
     */
    fun initView(scale: Float = 1F) {
        // Clearing first lets initView run again, because adding a child that still has a parent
        // throws.
        removeAllViews()
        // The width is MATCH_CONSTRAINT, so the actual width comes from the constraints of the
        // enclosing ConstraintLayout.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_CONSTRAINT,
            (34 * scale).toInt()
        )
        elevation = 0f
        minimumHeight = (34 * scale).toInt()
        setPadding((12 * scale).toInt(), 0, (12 * scale).toInt(), 0)

        addView(imageView, LayoutParams((16 * scale).toInt(), (16 * scale).toInt()))
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(loader, LayoutParams((24 * scale).toInt(), (24 * scale).toInt()))

        // Cloning picks up the children just added, the connects below lay them out, and applyTo
        // writes the result back.
        ConstraintSet().apply {
            clone(this@ActionShoppingButton)
            connect(imageView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(
                imageView.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                imageView.id,
                ConstraintSet.START,
                ConstraintSet.PARENT_ID,
                ConstraintSet.START
            )
            connect(
                imageView.id,
                ConstraintSet.END,
                textView.id,
                ConstraintSet.START,
                (6 * scale).toInt()
            )

            connect(textView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(
                textView.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            connect(
                imageView.id,
                ConstraintSet.END,
                textView.id,
                ConstraintSet.START,
                (6 * scale).toInt()
            )
            // Icon end and label start point at each other with a scaled gap of 6, which forms a
            // horizontal chain between the parent edges.
            connect(
                textView.id,
                ConstraintSet.START,
                imageView.id,
                ConstraintSet.END,
                (6 * scale).toInt()
            )
            connect(
                textView.id,
                ConstraintSet.END,
                ConstraintSet.PARENT_ID,
                ConstraintSet.END
            )

            // The icon is the chain head, and CHAIN_PACKED keeps icon and label together in the
            // centre instead of spreading them apart.
            setHorizontalChainStyle(imageView.id, ConstraintSet.CHAIN_PACKED)

            // Loader center in parent
            connect(loader.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(loader.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(loader.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(loader.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            applyTo(this@ActionShoppingButton)
        }
    }

    /**
     * Maps a name to an icon, and null or any unknown name falls back to the cart. It then asks
     * for the icon to be shown, but the icon stays hidden while the spinner is up.
     */
    fun setIcon(text: String? = null) {
        when (text) {
            "ShoppingCart" -> setIcon(R.drawable.ic_join_shopping_cart)
            "ShoppingBasket" -> setIcon(R.drawable.ic_join_shopping_basket)
            "Eye" -> setIcon(R.drawable.ic_join_eye)
            "error" -> setIcon(R.drawable.ic_join_error)
            "ShoppingBag" -> setIcon(R.drawable.ic_join_shopping_bag)
            "storefront" -> setIcon(R.drawable.ic_join_storefront)
            else -> setIcon(R.drawable.ic_join_shopping_cart)
        }
        setIconVisible(true)
    }

    /**
     * Turning the spinner off shows the icon again, even if setIconVisible(false) hid it before.
     */
    fun launchLoader(active: Boolean) {
        loader.isVisible = active
        imageView.isVisible = active.not()
        textView.isVisible = active.not()
    }

    private fun setIcon(resId: Int) = imageView.setImageResource(resId)

    fun setIconColor(color: Int) = imageView.setColorFilter(color)

    fun setIconVisible(visible: Boolean) {
        // The icon never shows on top of a visible spinner.
        imageView.isVisible = visible && loader.isVisible.not()
    }
}
