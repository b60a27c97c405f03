/*
 * Renders one shopping product as a white card with a square image on the left, a title at the
 * top, a price and description column in the middle and a call-to-action button at the bottom, all
 * inside a ConstraintLayout held by a CardView. setupView builds the view tree once, from the
 * constructor. setData then fills it from one product, records its prices and link in the
 * inherited data object and picks the button's click behaviour. While the view is attached, a
 * main-thread Handler checks every 500 ms how much of the card is on screen and calls
 * onProductView each time the card reaches at least half visibility.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.ui.getPx
import com.telverio.androidsdk.internal.ui.interaction.InteractionView.InteractionShapeType
import com.telverio.androidsdk.internal.ui.interaction.applyInteractionSurfaceStyle
import com.telverio.androidsdk.internal.ui.interaction.getColor
import com.telverio.androidsdk.internal.ui.interaction.getShapeType
import com.telverio.androidsdk.internal.ui.interaction.shopping.component.ActionShoppingButton

/**
 * scale multiplies the sizes, spacings, corner radii and text sizes computed in setupView and
 * setData.
 */
internal class ShoppingItemView @JvmOverloads constructor(
    context: Context,
    scale: Float,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShoppingView(context, scale, attrs, defStyleAttr) {

    private val imageView = ImageView(context)
    /**
     * Vertical stack holding priceLabel above salesLabel, placed between the title and the button.
     */
    private val contentLayout = LinearLayout(context)
    private val titleLabel = TextView(context)
    private val salesLabel = TextView(context)
    private val priceLabel = TextView(context)
    private val actionButton = ActionShoppingButton(context)

    /**
     * The handler and runnable exist only between attach and detach; hasSentFullyVisibleEvent
     * limits onProductView to one call per stretch of at least half visibility.
     */
    private var visibilityHandler: Handler? = null
    private var visibilityRunnable: Runnable? = null
    private var hasSentFullyVisibleEvent = false

    /**
     * The radius of 12 is only the starting value; setData replaces it with imageCornerRadius,
     * which can be 0.
     */
    private val cardLayout = CardView(context).apply {
        id = FrameLayout.generateViewId()
        radius = 12f
        applyInteractionSurfaceStyle()
        setCardBackgroundColor(Color.WHITE)
    }

    /**
     * setupView runs here, so every child view exists before setData is first called.
     */
    init {
        id = generateViewId()
        setupView()
    }

    private fun setupView() {
        // Each spacing is clamped to at least 1 px, so with scale 0.1 the value 0.8 truncates to 0
        // and becomes 1; with scale 1.5 the margin is 12. salesTopMargin is not clamped and is 0
        // for any scale below 1.
        val margin = (8f * scale).toInt().coerceAtLeast(1)
        val innerPadding = (8 * scale).toInt().coerceAtLeast(1)
        val buttonVertical = (6 * scale).toInt().coerceAtLeast(1)
        val elementSpacing = (8 * scale).toInt().coerceAtLeast(1)
        val salesTopMargin = (1 * scale).toInt()

        clipToPadding = false
        clipChildren = false
        // Padding is added only at the end and bottom, leaving that margin outside the card, and
        // clipping is turned off so children drawn past their bounds are not cut.
        setPadding(0, 0, margin, margin)
        cardLayout.setContentPadding(
            innerPadding,
            buttonVertical,
            innerPadding,
            buttonVertical
        )

        val container = ConstraintLayout(context).apply {
            id = generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        }

        // The image is a fixed square, for example 79 px at scale 1 or 118 px at scale 1.5.
        val imageSize = (79 * scale).toInt().coerceAtLeast(1)

        imageView.apply {
            id = generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                imageSize,
                imageSize,
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Clipping follows the outline of the view's background.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        titleLabel.apply {
            id = generateViewId()
            // A width of 0 means match-constraints, so the title fills the space from the image's
            // end, plus spacing, to the parent's end.
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            textSize = 15f.getPx() * scale
            setTextColor(Color.BLACK)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
            textAlignment = TextView.TEXT_ALIGNMENT_VIEW_START
            gravity = Gravity.START
        }

        contentLayout.apply {
            id = generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }

        priceLabel.apply {
            id = generateViewId()
            // contentLayout is a LinearLayout, so these children need LinearLayout params.
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            textSize = 13f.getPx() * scale
            setTextColor(Color.DKGRAY)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        salesLabel.apply {
            id = generateViewId()
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = salesTopMargin
            }
            textSize = 13f.getPx() * scale
            setTextColor(Color.GRAY)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        contentLayout.addView(priceLabel)
        contentLayout.addView(salesLabel)

        // The button uses a fixed height and match-constraints width, like the title.
        val buttonHeight = (32 * scale).toInt().coerceAtLeast(1)
        actionButton.apply {
            id = generateViewId()
            textView.textSize = 12f.getPx() * scale
            setPadding(0, 0, 0, 0)
            initView(scale)
            setIconVisible(false)
            minimumHeight = buttonHeight
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                buttonHeight
            )
        }

        container.apply {
            addView(imageView)
            addView(titleLabel)
            addView(contentLayout)
            addView(actionButton)
        }

        // clone copies the sizes already set on the children, so the connections below add
        // positions without changing those sizes.
        ConstraintSet().apply {
            clone(container)

            // The image is pinned to both the top and the bottom at a fixed height, which centres
            // it vertically.
            connect(
                imageView.id, ConstraintSet.TOP,
                ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            )
            connect(
                imageView.id, ConstraintSet.START,
                ConstraintSet.PARENT_ID, ConstraintSet.START,
            )
            connect(
                imageView.id, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
            )

            connect(
                titleLabel.id, ConstraintSet.TOP,
                ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            )
            connect(
                titleLabel.id, ConstraintSet.START,
                imageView.id, ConstraintSet.END, elementSpacing,
            )
            connect(
                titleLabel.id, ConstraintSet.END,
                ConstraintSet.PARENT_ID, ConstraintSet.END,
            )

            connect(
                actionButton.id, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
            )
            connect(
                actionButton.id, ConstraintSet.START,
                imageView.id, ConstraintSet.END, elementSpacing,
            )
            connect(
                actionButton.id, ConstraintSet.END,
                ConstraintSet.PARENT_ID, ConstraintSet.END,
            )

            // contentLayout sits between the title's bottom and the button's top; with
            // wrap-content height it is centred in that gap. If the button is gone,
            // ConstraintLayout collapses it, so this edge moves toward the parent's bottom.
            connect(
                contentLayout.id, ConstraintSet.TOP,
                titleLabel.id, ConstraintSet.BOTTOM,
            )
            connect(
                contentLayout.id, ConstraintSet.BOTTOM,
                actionButton.id, ConstraintSet.TOP,
            )
            connect(
                contentLayout.id, ConstraintSet.START,
                imageView.id, ConstraintSet.END, elementSpacing,
            )
            connect(
                contentLayout.id, ConstraintSet.END,
                ConstraintSet.PARENT_ID, ConstraintSet.END,
            )

            applyTo(container)
        }

        // Existing children are cleared before adding, so running setupView again does not stack
        // duplicate views.
        cardLayout.apply {
            removeAllViews()
            addView(container)
        }

        removeAllViews()
        addView(cardLayout)
    }

    /**
     * Takes the product at position; if the product list or that entry is null, it returns without
     * changing the view or data. position must be a valid index into products.
     */
    override fun setData(shoppingData: ShoppingData, position: Int) {
        val product = shoppingData.products?.get(position) ?: return

        // Save data
        data.id = product.id
        // price and basePrice both parse the same string; "19.99" gives 19.99, and a blank or
        // non-numeric value gives null. finalPrice comes from the first variant.
        data.price = product.price?.value?.toDoubleOrNull()
        data.basePrice = product.price?.value?.toDoubleOrNull()
        data.finalPrice = product.variants?.firstOrNull()?.price?.value?.toDoubleOrNull()
        data.currency = product.price?.currency
        data.engageURL = product.href
        data.engageLabel = product.title
        // onProductLoaded fires with the filled data before any view is updated.
        onProductLoaded?.invoke(data)

        val itemShape = shoppingData.shape.getShapeType()
        var buttonCornerRadius = 0f
        var imageCornerRadius = 0f
        // For pill, scale 1 gives a button radius of 16 and an image radius of 8. For rounded and
        // sharp, both use the shape's own radius. Any other shape keeps both at 0.
        when (itemShape) {
            InteractionShapeType.pill -> {
                buttonCornerRadius = 16 * scale
                imageCornerRadius = 8 * scale
            }

            InteractionShapeType.rounded, InteractionShapeType.sharp -> {
                buttonCornerRadius = itemShape.radius.getPx() * scale
                imageCornerRadius = itemShape.radius.getPx() * scale
            }

            else -> {}
        }

        // The card's corners follow the image radius, so the two match.
        cardLayout.apply {
            radius = imageCornerRadius
        }

        // mainImage is preferred; otherwise the first widget image is used.
        val imageUrl = product.mainImage?.url ?: product.widgetImages?.firstOrNull()?.url
        Glide.with(context)
            .load(imageUrl)
            .apply(
                if (itemShape.radius > 0) RequestOptions.bitmapTransform(
                    RoundedCorners(imageCornerRadius.toInt())
                ) else RequestOptions()
            )
            .into(imageView)

        // The same colour is used for the title text and for the button background when the
        // product is in stock.
        val bgColor = shoppingData.color.getColor()

        titleLabel.apply {
            text = product.title
            setTextColor(bgColor)
        }

        // Only the exact string "in stock" counts as available; any other value, including null,
        // is treated as out of stock.
        val isProductInStock = product.availability == "in stock"
        val resolvedPrice = resolvePriceText(
            shoppingData = shoppingData,
            product = product,
        )
        val resolvedDescription = resolveDescriptionText(
            shoppingData = shoppingData,
            product = product,
        )
        // An out-of-stock product always gets the out-of-stock string, so its button shows even
        // without a cta label.
        val resolvedButtonText = resolveButtonText(
            shoppingData = shoppingData,
            isInStock = isProductInStock,
        )

        priceLabel.apply {
            text = resolvedPrice
            isVisible = !resolvedPrice.isNullOrBlank()
        }
        salesLabel.apply {
            text = resolvedDescription
            isVisible = !resolvedDescription.isNullOrBlank()
        }

        val hasPrice = priceLabel.isVisible
        val hasDescription = salesLabel.isVisible
        val hasButton = !resolvedButtonText.isNullOrBlank()
        // The title gets two lines only when nothing else shows. A price alone, or a button alone,
        // limits it to one line.
        val titleMaxLines = if (hasPrice || hasDescription || hasButton) 1 else 2
        titleLabel.maxLines = titleMaxLines

        actionButton.apply {
            textView.text = resolvedButtonText
            textView.setTextColor(shoppingData.textColor.getColor())
            setIconColor(shoppingData.textColor.getColor())
            // A new drawable is created on each bind; a dark grey background marks an out-of-stock
            // product.
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = buttonCornerRadius
                setColor(if (isProductInStock) bgColor else ContextCompat.getColor(context, android.R.color.darker_gray))
            }
            elevation = 0f
            stateListAnimator = null
            isEnabled = isProductInStock
            isVisible = hasButton
            // The loader, icon and click listener are reset on every bind, so values from an
            // earlier product do not carry over.
            launchLoader(false)
            setIconVisible(false)
            setOnClickListener(null)
        }

        // The routing works in three cases. An add-to-cart cta opens the configuration sheet. Any
        // other in-stock product calls handleButtonClick and then onProductRedirect. An
        // out-of-stock product gets no listener, and its button is disabled.
        val cta = shoppingData.cta
        if (actionButton.isVisible && cta?.type == "add-to-cart" && isProductInStock) {
            actionButton.setOnClickListener { showAddToCartBottomSheet(product = product) }
        } else if (actionButton.isVisible && isProductInStock) {
            actionButton.setOnClickListener { handleButtonClick(); onProductRedirect?.invoke(product) }
        }

        // The icon shows only on a visible button with showIcon set. Out-of-stock products use the
        // "error" icon name instead of startIcon.
        if (actionButton.isVisible && shoppingData.showIcon == true) {
            val icon = if (isProductInStock) shoppingData.startIcon else "error"
            actionButton.setIcon(icon)
        } else {
            actionButton.setIconVisible(false)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startVisibilityListener()
    }

    override fun onDetachedFromWindow() {
        // Polling stops before the superclass detaches, so no check runs on a detached view.
        stopVisibilityListener()
        super.onDetachedFromWindow()
    }

    /**
     * post runs the first check on the main looper's next pass. Each run then reschedules itself
     * after 500 ms until stopVisibilityListener clears the handler.
     */
    private fun startVisibilityListener() {
        visibilityHandler = Handler(Looper.getMainLooper())
        visibilityRunnable = object : Runnable {
            override fun run() {
                checkItemVisibility()
                visibilityHandler?.postDelayed(this, 500L)
            }
        }
        visibilityHandler?.post(visibilityRunnable!!)
    }

    private fun stopVisibilityListener() {
        // Passing null removes every pending post on this handler, which ends the loop. Resetting
        // the flag lets a reattached view report a view event again.
        visibilityHandler?.removeCallbacksAndMessages(null)
        visibilityHandler = null
        visibilityRunnable = null
        hasSentFullyVisibleEvent = false
    }

    /**
     * With visibility going 0.6, 0.8, 0.3, 0.7: the first 0.6 fires, 0.8 does not, 0.3 re-arms the
     * flag, and 0.7 fires again.
     */
    private fun checkItemVisibility() {
        val visibilityPercent = getVisiblePercent()
        if (visibilityPercent >= 0.5f && !hasSentFullyVisibleEvent) {
            hasSentFullyVisibleEvent = true
            onProductView?.invoke(data)
        } else if (visibilityPercent < 0.5f) {
            hasSentFullyVisibleEvent = false
        }
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view is on screen. Otherwise the
     * result is the ratio of areas: for a 300×100 view with 300×40 shown, 12000 / 30000 = 0.4.
     */
    private fun getVisiblePercent(): Float {
        val rect = Rect()
        val isVisible = getGlobalVisibleRect(rect)

        if (!isVisible) {
            return 0f
        }

        val visibleArea = rect.width() * rect.height()
        val totalArea = width * height

        // A zero-sized view, for example before layout, reports 0 and so never triggers a view
        // event.
        return if (totalArea == 0) 0f else visibleArea.toFloat() / totalArea.toFloat()
    }

    /**
     * The redirect is marked as a completing engagement before it is reported; onProductRedirect
     * is called after this returns.
     */
    private fun handleButtonClick() {
        data.engageType = ShoppingInteractionEngageType.REDIRECT
        isCompletionEngage = true
        onProductEngage?.invoke(data)
    }

    /**
     * The sheet is opened before the engagement is reported, and isCompletionEngage is not set on
     * this path.
     */
    private fun showAddToCartBottomSheet(product: ShoppingProductData) {
        data.engageType = ShoppingInteractionEngageType.OPEN_PRODUCT_CONFIG
        onBottomSheetOpen?.invoke(product)
        onProductEngage?.invoke(data)
    }

    /**
     * With showSalePrice set, the first variant's formatted price is used, falling back to the
     * regular price. Otherwise, showPrice shows the regular price. With neither flag, the result
     * is null, which hides the label. Blank strings count as missing.
     */
    private fun resolvePriceText(
        shoppingData: ShoppingData,
        product: ShoppingProductData,
    ): String? {
        val regularPrice = product.price?.formattedPrice?.takeIf(String::isNotBlank)
        val salePrice = product.variants
            ?.firstOrNull()
            ?.price
            ?.formattedPrice
            ?.takeIf(String::isNotBlank)

        return if (shoppingData.showSalePrice == true) {
            salePrice ?: regularPrice
        } else if (shoppingData.showPrice == true) {
            regularPrice
        } else {
            null
        }
    }

    private fun resolveDescriptionText(
        shoppingData: ShoppingData,
        product: ShoppingProductData,
    ): String? {
        // A null description becomes an empty string after trimming, so it returns null just like
        // a blank one. Text is returned only when showDescription is true.
        val description = product.description?.trim().orEmpty()
        return description.takeIf { shoppingData.showDescription == true && it.isNotEmpty() }
    }

    private fun resolveButtonText(
        shoppingData: ShoppingData,
        isInStock: Boolean,
    ): String? {
        if (!isInStock) {
            return context.getString(R.string.str_join_out_of_stock)
        }

        // For an in-stock product, a missing or blank cta label returns null, which hides the
        // button.
        return shoppingData.cta?.label?.takeIf(String::isNotBlank)
    }
}
