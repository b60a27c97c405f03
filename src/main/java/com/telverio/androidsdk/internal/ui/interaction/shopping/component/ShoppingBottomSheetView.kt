/*
 * Shows a product sheet over the bounds region of a host ViewGroup: a dimming overlay, an inflated
 * sheet with an image carousel, variant dropdowns, a collapsible description and an add-to-cart
 * button. show() must run first, because every later step finds its views through the nullable
 * view field. The current choice is kept in selectedVariantOptions, which maps an option index to
 * a value index. filterVariants turns that map into matching variants, and these drive the price,
 * the stock state, the carousel images and the id passed to addToCart. The parent reports the cart
 * result through shoppingAccepted or shoppingDeclined, and dismissal clears both views and calls
 * onClose.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping.component

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.data.model.ShoppingVariantData
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.getPx
import com.telverio.androidsdk.internal.ui.interaction.getColor
import com.telverio.androidsdk.internal.ui.interaction.getShapeType
import com.telverio.androidsdk.internal.ui.interaction.InteractionView

/**
 * bounds is given in the container's coordinates: the dim view is sized and offset to it, the
 * sheet is pinned to its bottom edge, and scale comes from its width. registerCleanup receives
 * both views this class adds to container.
 */
@Suppress("DEPRECATION")
/**
 * ShoppingBottomSheetView
 * -------------------
 * Displays shoppingdata variants, product images, selection UI, and actions:
 *    - Invokes [onClose] and [addToCart] to notify parent
 */
internal class ShoppingBottomSheetView(
    private val container: ViewGroup,
    private val bounds: Rect,
    private val product: ShoppingProductData,
    private val data: ShoppingData,
    private val registerCleanup: (View) -> Unit = {},
) {
    // ----------------------------
    // Properties
    // ----------------------------
    private val context: Context = container.context

    /** Scale used to design UI relative to a base 375pt width */
    private val scale: Float = (bounds.width() / 375f).coerceAtLeast(0.1f)

    // Callbacks
    var onClose: ((Boolean) -> Unit)? = null
    // Receives the matched variant's offerId, else its id, else an empty string.
    var addToCart: ((String) -> Unit)? = null
    // Invoked by shoppingAccepted with the first variant that matches the current selections, or
    // null when none matches.
    var showPopup: ((ShoppingVariantData?) -> Unit)? = null

    // Views
    private var dimView: View? = null
    // Every findViewById in this class goes through this field, so once dismiss sets it to null,
    // those lookups yield null and later calls such as shoppingDeclined do nothing.
    private var view: View? = null

    // Variants
    private var selectedVariantOptions = mutableMapOf<Int, Int>() // optionIdx -> selectedValueIdx
    // Cleared and refilled by each setupVariants call.
    private var variantButtons = mutableMapOf<Int, Button>() // optionIdx -> Button
    // Null entries are dropped once here, so filterVariants and the option-index lookups all work
    // on this list.
    private var variants: List<ShoppingVariantData> = product.variants?.filterNotNull() ?: emptyList()

    // Previews
    private var carouselRecyclerView: RecyclerView? = null
    // These are looked up once, on the first setupCarousel call, and reused when variant changes
    // rebuild the carousel.
    private var carouselIndicator: LinearLayout? = null
    private var carouselLayoutManager: LinearLayoutManager? = null

    // ----------------------------
    // Lifecycle / Public API
    // ----------------------------

    /** Show the sheet: add views, animate in, and hook interactions. */
    @SuppressLint("ClickableViewAccessibility")
    fun show() {
        // addSheet must come before the setup steps, because they all find their views inside the
        // inflated sheet. The dim view is added first, so the sheet sits above it in the
        // container.
        addDimView()
        addSheet()
        setupCarousel()
        setupVariants()
        setupDragToDismiss()
        setupProductInfo()
        // animateIn posts its work, so it runs after layout, when the sheet's height is known.
        animateIn()
    }

    /**
     * Call when a shopping checkout is accepted.
     * Computes the selected variant and invokes [showPopup] (if set), then dismisses the sheet.
     */
    fun shoppingAccepted() {
        // Compute selected variant and call showPopup callback
        val filteredVariants: List<ShoppingVariantData> = filterVariants(variants, selectedVariantOptions)
        // With one variant or none, setupVariants leaves selectedVariantOptions empty. all() is
        // then true for every variant that has selectedOptions, so the first such variant is
        // picked.
        val selectedVariant = filteredVariants.firstOrNull()

        showPopup?.invoke(selectedVariant)

        // Passing true sets this path apart from tap-outside and swipe closes, which pass false.
        dismiss(true)
    }

    /**
     * Call when a shopping checkout is declined.
     * Hides the loader on the Add to Cart button.
     */
    fun shoppingDeclined() {
        // The lookup goes through the sheet, so after dismissal this finds nothing and the call
        // does nothing.
        val addToCartButton: ActionShoppingButton? = view?.findViewById(R.id.addToCartButton)

        addToCartButton?.launchLoader(false)
    }

    // ----------------------------
    // View construction & lifecycle
    // ----------------------------

    /** Add full-screen dim view behind the sheet; tap outside to dismiss. */
    private fun addDimView() {
        dimView =
            View(context).apply {
                id = View.generateViewId()
                setBackgroundColor(Color.parseColor("#80000000"))
                // The view starts fully transparent so that the 200 ms animation below fades it
                // in.
                alpha = 0f
                isClickable = true // block touches behind
                // Sizing to bounds rather than the whole container means only the sheet's region
                // is dimmed and has its touches blocked.
                layoutParams =
                    FrameLayout.LayoutParams(bounds.width(), bounds.height()).apply {
                        leftMargin = bounds.left
                        topMargin = bounds.top
                    }
                // Tapping outside the sheet closes with false, so onClose is told not to hide.
                setOnClickListener { dismiss(false) }
                container.addView(this)
                registerCleanup(this)
                animate().alpha(1f).setDuration(200).start()
            }
    }

    /** Add the sheet container view; it wraps content and sits bottom/left-aligned. */
    private fun addSheet() {
        view =
            LayoutInflater.from(context)
                .inflate(R.layout.bottom_sheet_add_to_cart, container, false)
                .apply {
                    id = View.generateViewId()
                    background =
                        GradientDrawable().apply {
                            setColor(Color.WHITE)
                            // cornerRadii holds x/y pairs for top-left, top-right, bottom-right
                            // and bottom-left, so only the two top corners are rounded. For
                            // example, bounds 750 px wide gives scale 2 and r = 32.
                            val r = designPx(TOP_CORNER_RADIUS_DP).toFloat()
                            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                        }
                    container.addView(this)
                    registerCleanup(this)
                    layoutParams =
                        FrameLayout
                            .LayoutParams(bounds.width(), FrameLayout.LayoutParams.WRAP_CONTENT)
                            .apply {
                                leftMargin = bounds.left
                                // The height wraps the content. The bottom margin that lines the
                                // sheet up with bounds.bottom is set later in animateIn, once the
                                // container height is known.
                                gravity = Gravity.START or Gravity.BOTTOM
                            }
                }
    }

    /** Slide the sheet in from the bottom, aligned to the bottom edge of the bounds. */
    private fun animateIn() {
        // Returns early if the sheet was never added or has already been dismissed.
        val v = view ?: return
        v.post {
            (v.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.bottomMargin = (container.height - bounds.bottom).coerceAtLeast(0)
                v.layoutParams = lp
            }
            clampSheetHeight(v)
            // The sheet is moved down by its own height so that it starts just out of view, then
            // slides up to its resting position over 250 ms.
            v.translationY = v.height.toFloat()
            v.animate().translationY(0f).setDuration(250).start()
        }
    }

    /**
     * Dismisses the sheet and dim view, animating them out, and invokes the [onClose] callback.
     * @param toHide Whether the main video view should be hidden after dismissal.
     */
    private fun dismiss(toHide: Boolean) {
        // A second call, after both fields have been cleared, returns here.
        if (dimView == null && view == null) return
        // The view is removed only when its fade ends. The parent is checked with a cast because
        // the view may already be detached.
        dimView?.let { dim ->
            dim.animate().alpha(0f).setDuration(200).withEndAction {
                (dim.parent as? ViewGroup)?.removeView(dim)
            }.start()
        }

        view?.let { sheet ->
            sheet.animate().translationY(sheet.height.toFloat()).setDuration(200)
                .withEndAction {
                    (sheet.parent as? ViewGroup)?.removeView(sheet)
                }.start()
        }

        // The fields are cleared at once, before the animations finish, so later lookups see no
        // sheet straight away.
        dimView = null
        view = null
        // This runs immediately rather than after the animations, and only once per sheet.
        onClose?.invoke(toHide)
    }

    // ----------------------------
    // Carousel / Images
    // ----------------------------

    /** Configure horizontal images carousel (variant images first, then product). */
    private fun setupCarousel() {
        // Combine selected variant images (if any) and product widget images
        val filteredVariants: List<ShoppingVariantData> = filterVariants(variants, selectedVariantOptions)
        // If no variant matches, the first variant is used so that variant images still appear.
        val selectedVariant = filteredVariants.firstOrNull() ?: variants.firstOrNull()

        val variantImages: List<String> = selectedVariant?.widgetImages?.mapNotNull { it.url } ?: emptyList()
        // Variant images come first, then product images. For example, 2 variant images and 3
        // product images give 5 pages, with pages 0–1 from the variant.
        val allImages: List<String> = variantImages + (product.widgetImages?.mapNotNull { it.url } ?: emptyList())

        // Initialize RecyclerView if needed
        if (carouselRecyclerView == null) {
            carouselRecyclerView = view?.findViewById(R.id.imageCarousel)
            carouselIndicator = view?.findViewById(R.id.pageIndicator)
            carouselLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            carouselRecyclerView?.layoutManager = carouselLayoutManager
        }

        // A fresh adapter is set on each call, so the list always reflects the images of the
        // latest selection.
        carouselRecyclerView?.adapter =
            object : RecyclerView.Adapter<ImageViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
                    val img = ImageView(parent.context)
                    img.layoutParams =
                        ViewGroup.MarginLayoutParams(designPx(154f), designPx(162f)).apply {
                            // Each item is 154×162 design units with a 6-unit gap. At scale 1 that
                            // is 154×162 px with a 6 px gap.
                            marginEnd = (6 * scale).toInt()
                        }
                    img.scaleType = ImageView.ScaleType.FIT_XY
                    img.elevation = 0f
                    return ImageViewHolder(img)
                }

                override fun getItemCount() = allImages.size

                override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
                    // Glide ties the request to the image view, so a recycled holder's earlier
                    // load is replaced by the new one.
                    Glide.with(holder.imageView)
                        .load(allImages[position])
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(getDp(8))))
                        .into(holder.imageView)
                }
            }

        // The dots are rebuilt for the new image list, with the first dot selected.
        updateIndicators(allImages, 0)

        // Remove any previous scroll listener before attaching a new one so we don't accumulate
        // listeners between calls to setupCarousel().
        carouselRecyclerView?.clearOnScrollListeners()
        // Clearing the listeners above first means each rebuild leaves exactly one listener, and
        // that listener uses the latest allImages.
        carouselRecyclerView?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    rv: RecyclerView,
                    dx: Int,
                    dy: Int,
                ) {
                    val first = carouselLayoutManager?.findFirstVisibleItemPosition() ?: 0
                    val last = carouselLayoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
                    // The last image can never become the first visible item, so it is selected
                    // once it is fully visible. Example: 4 images, first visible 2, last fully
                    // visible 3 gives 3. Otherwise the first visible item is selected.
                    val selected = if (last == allImages.size - 1) allImages.size - 1 else first
                    updateIndicators(allImages, selected)
                }
            },
        )
    }

    // ----------------------------
    // Variants UI
    // ----------------------------

    /** Build variant dropdowns (vertical) based on available variants and their options. */
    private fun setupVariants() {
        val variantContainer: LinearLayout? = view?.findViewById(R.id.variantContainer)
        // Cleared so that repeated calls do not stack duplicate dropdowns.
        variantContainer?.removeAllViews()

        variantButtons.clear()
        selectedVariantOptions.clear()

        // Dropdowns are built only for more than one variant. Options are indexed by position, so
        // option i of every variant is read as the same option as option i of the first variant.
        if (variants.size > 1 && variants.firstOrNull()?.selectedOptions != null) {
            variants
                .first()
                .selectedOptions!!
                .forEachIndexed { optionIdx, option ->
                    // Label for the variant (e.g. Size)
                    val label: TextView =
                        TextView(context).apply {
                            text = option?.name
                            setTextColor(Color.parseColor("#AAAAAA"))
                            textSize = getPx(14f) * scale
                            isAllCaps = false
                            setPadding(0, (8 * scale).toInt(), 0, (2 * scale).toInt())
                        }

                    // Values allowed for this option (unique)
                    val values: List<String> =
                        variants
                            .mapNotNull { it.selectedOptions?.getOrNull(optionIdx)?.value }
                            .distinct()

                    // values keeps first-seen order, so sizes S, M, S, L give S, M, L. The map was
                    // cleared above, so this is always 0 here and each dropdown starts on its
                    // first value.
                    val selectedValueIdx: Int = selectedVariantOptions[optionIdx] ?: 0

                    // Dropdown button
                    val dropdownButton =
                        createVariantDropdownButton(
                            context,
                            option?.name ?: "",
                            values,
                            selectedValueIdx,
                        ) { which ->
                            selectedVariantOptions[optionIdx] = which
                            // After a pick, the price, stock state and carousel are refreshed for
                            // the new combination.
                            updateVariantInfo()
                        }

                    variantButtons[optionIdx] = dropdownButton
                    val column =
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(0, 0, 0, 0)
                            addView(label)
                            addView(dropdownButton)
                        }
                    variantContainer?.addView(column)
                    // The default is stored so that filterVariants constrains every option from
                    // the start.
                    selectedVariantOptions[optionIdx] = selectedValueIdx
                }
        }

        // This runs even when no dropdowns were built, so the single-variant case still gets a
        // price and a button state.
        updateVariantInfo()
    }

    private fun updateVariantInfo() {
        val filteredVariants: List<ShoppingVariantData> = filterVariants(variants, selectedVariantOptions)
        val selectedVariant: ShoppingVariantData? = filteredVariants.firstOrNull()
        view?.findViewById<TextView>(R.id.productPrice)?.apply {
            // The price falls back from the variant's price to the product's price, then to an
            // empty string.
            text = selectedVariant?.price?.formattedPrice ?: product.price?.formattedPrice ?: ""
        }?.isAllCaps=false

        // Check availability and enable/disable Add to Cart
        val addToCartButton: ActionShoppingButton? = view?.findViewById(R.id.addToCartButton)
        // Only the exact string "in stock" enables the button. Any other value, or no matching
        // variant, disables it.
        val inStock = selectedVariant?.availability == "in stock"
        addToCartButton?.isEnabled = inStock

        // The carousel is rebuilt so that it shows the newly matched variant's images.
        setupCarousel()
    }

    /**
     * Given a list of ShoppingVariant and current selectedVariantOptions (optionIdx -> selIdx),
     * return the selected ShoppingVariant that matches all selected options.
     */
    private fun filterVariants(
        variants: List<ShoppingVariantData>,
        selectedVariantOptions: Map<Int, Int>,
        ignoreOptionIdx: Int? = null,
    ): List<ShoppingVariantData> {
        // Variants without selectedOptions never match. Each selected value index is turned back
        // into a value string and compared with the variant's own value. Example: sizes S, M, S, L
        // with map {0→1} resolve to M, so only the M variants are kept. ignoreOptionIdx skips one
        // option.
        return variants.filter { variant ->
            val options = variant.selectedOptions ?: return@filter false
            selectedVariantOptions.all { (optionIdx, selIdx) ->
                if (ignoreOptionIdx != null && optionIdx == ignoreOptionIdx) return@all true
                val variantValue = options.getOrNull(optionIdx)?.value
                // This rebuilds the same distinct list that setupVariants built, from the list
                // passed in. Indexes line up only when that is the full variant list. The list is
                // recomputed for each variant and each option.
                val allValues = variants.mapNotNull { it.selectedOptions?.getOrNull(optionIdx)?.value }.distinct()
                val selectedValue = allValues.getOrNull(selIdx)
                variantValue == selectedValue
            }
        }
    }

    // ----------------------------
    // Gestures / Interactions
    // ----------------------------

    /** Enable swipe-to-dismiss when the user drags the sheet downward. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragToDismiss() {
        // Both values are captured by the listener and carry state across the events of one
        // gesture.
        var downY = 0f
        var dragging = false

        view?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // rawY is in screen coordinates and does not shift as the sheet's translationY
                    // changes, so dy stays consistent during the drag.
                    downY = event.rawY
                    dragging = false
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The sheet must be dragged more than a quarter of its height, using integer
                    // division. Example: a 400 px sheet needs more than 100 px. Otherwise it
                    // springs back over 150 ms.
                    if (dragging && v.translationY > v.height / 4) {
                        dismiss(false)
                    } else {
                        v.animate().translationY(0f).setDuration(150).start()
                    }
                    dragging = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dy = event.rawY - downY
                    // Only downward movement moves the sheet. An upward move leaves translationY
                    // at its last value.
                    if (dy > 0) {
                        v.translationY = dy
                        dragging = true
                    }
                    true
                }

                else -> false
            }
        }
    }

    // ----------------------------
    // Product info
    // ----------------------------

    /** Populate title, price, description, and apply color/shape-aware styling for CTA. */
    private fun setupProductInfo() {
        val color: Int = data.color.getColor()
        val handle: View? = view?.findViewById(R.id.handle)
        val name: TextView? = view?.findViewById(R.id.productName)
        val price: TextView? = view?.findViewById(R.id.productPrice)
        val addToCartButton: ActionShoppingButton? = view?.findViewById(R.id.addToCartButton)

        handle?.layoutParams =
            LinearLayout.LayoutParams((40 * scale).toInt(), (3 * scale).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, (6 * scale).toInt(), 0, (12 * scale).toInt())
            }

        name?.apply {
            text = product.title
            setTextColor(color)
            textSize = getPx(18f) * scale
        }

        price?.apply {
            // The initial price comes from the first variant and falls back to the product price.
            text = variants.firstOrNull()?.price?.formattedPrice ?: product.price?.formattedPrice ?: ""
            setTextColor(color)
            textSize = getPx(15f) * scale
        }

        // Description dropdown setup
        product.description
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                val descriptionLayout = view?.findViewById<ConstraintLayout>(R.id.descriptionLayout)
                val descriptionTitle = view?.findViewById<TextView>(R.id.descriptionTitle)
                val descriptionDropDown = view?.findViewById<ImageView>(R.id.descriptionDropDown)
                val descriptionContent = view?.findViewById<TextView>(R.id.descriptionContent)
                // The description section is made visible only when the description is non-empty.
                descriptionLayout?.visibility = View.VISIBLE

                descriptionTitle?.textSize = getPx(14f) * scale

                descriptionContent?.text = product.description
                descriptionContent?.textSize = getPx(14f) * scale

                descriptionLayout?.setOnClickListener {
                    // The expanded state is read from the content's visibility. animateDropDown
                    // sets it to GONE on collapse, so each tap toggles.
                    val isExpanded = descriptionContent?.visibility == View.VISIBLE
                    animateDropDown(descriptionContent, descriptionDropDown, !isExpanded)
                }
                descriptionContent?.text = product.description
            }

        val shapeStyle = data.shape.getShapeType()
        val radius: Float =
            when (shapeStyle) {
                // The pill shape uses a fixed 16 design units. Rounded and sharp use the shape's
                // own radius, converted with getPx and then scaled.
                InteractionView.InteractionShapeType.pill -> 16f * scale
                InteractionView.InteractionShapeType.rounded, InteractionView.InteractionShapeType.sharp -> getPx(shapeStyle.radius) * scale
            }

        val bg =
            GradientDrawable().apply {
                cornerRadius = radius
                setColor(color)
            }
        addToCartButton?.background = bg

        addToCartButton?.setOnClickListener {
            // Use the first variant matching the current selections;
            // send its offer id, otherwise its id.
            val filteredVariants: List<ShoppingVariantData> = filterVariants(variants, selectedVariantOptions)
            val selectedVariant = filteredVariants.firstOrNull()
            // The loader stays on until shoppingDeclined turns it off or shoppingAccepted
            // dismisses the sheet.
            addToCartButton.launchLoader(true)
            // updateVariantInfo disables the button whenever no variant matches, and a disabled
            // view does not fire clicks.
            val id = selectedVariant?.offerId ?: selectedVariant?.id ?: ""
            addToCart?.invoke(id)
        }
        addToCartButton?.textView?.apply {
            // Keep sizing consistent with other CTA text in the scaled design.
            textSize = getPx(15f) * scale
        }

        addToCartButton?.initView(scale)

        addToCartButton?.layoutParams =
            FrameLayout
                .LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    designPx(36f),
                ).apply {
                    // The margins are 16 design units on the left, top and right and 8 at the
                    // bottom. The doubling happens after truncation: scale 1.3 gives (10)·2 = 20,
                    // not 20.8.
                    setMargins(
                        (8 * scale).toInt() * 2,
                        (8 * scale).toInt() * 2,
                        (8 * scale).toInt() * 2,
                        (8 * scale).toInt(),
                    )
                }
    }

    // ----------------------------
    // Views
    // ----------------------------

    /** Simple ViewHolder for the horizontal image carousel. */
    class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    /** Create an outlined dropdown Button that opens an AlertDialog with [values]. */
    private fun createVariantDropdownButton(
        context: Context,
        label: String,
        values: List<String>,
        selectedIdx: Int,
        onSelect: (Int) -> Unit,
    ): Button {
        return Button(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, designPx(30f))
            // The button shows the preselected value, or is empty when the index is out of range.
            text = values.getOrNull(selectedIdx) ?: ""
            setTextColor(Color.BLACK)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            textSize = getPx(14f) * scale
            isAllCaps = false
            elevation = 0f
            // Removing the state list animator drops the default press elevation animation, which
            // keeps the outlined button flat.
            stateListAnimator = null
            setPadding((8 * scale).toInt(), 0, (8 * scale).toInt(), 0)

            // Outline drawable with rounded corners and stroke
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8 * scale
                    setColor(Color.WHITE)
                    setStroke(getDp(1), Color.parseColor("#AAAAAA"))
                }

            // Custom dropdown arrow icon
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_join_dropdown, 0)

            // Open the selection dialog
            setOnClickListener {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(label)
                // The dialog's item index is the same index into values that
                // selectedVariantOptions and filterVariants use.
                builder.setItems(values.toTypedArray()) { _, which ->
                    text = values[which]
                    onSelect(which)
                }
                builder.show()
            }
        }
    }

    private fun animateDropDown(
        content: View?,
        icon: ImageView?,
        expand: Boolean,
    ) {
        if (content == null || icon == null) return
        val animDuration = 120L
        if (expand) {
            // Ensure correct width and measure with AT_MOST width to get wrapped height
            val parentView = content.parent as? View
            val parentWidth =
                parentView?.width ?: content.resources.displayMetrics.widthPixels
            val widthSpec =
                android.view.View.MeasureSpec
                    .makeMeasureSpec(
                        parentWidth,
                        android.view.View.MeasureSpec.AT_MOST,
                    )
            val heightSpec =
                android.view.View.MeasureSpec
                    .makeMeasureSpec(
                        0,
                        android.view.View.MeasureSpec.UNSPECIFIED,
                    )
            // Measuring with the parent width as an upper bound and an unspecified height gives
            // the wrapped text height.
            content.measure(widthSpec, heightSpec)
            // If measuring yields 0, a 200 px height is used instead.
            val measuredHeight = content.measuredHeight.takeIf { it > 0 } ?: 200
            // Start from 0 height
            content.layoutParams.height = 0
            content.visibility = View.VISIBLE
            content.alpha = 0f
            val animator = android.animation.ValueAnimator.ofInt(0, measuredHeight)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                // Each frame writes the new height and requests layout, so surrounding views move
                // along with it.
                content.layoutParams.height = value
                content.requestLayout()
            }
            animator.duration = animDuration
            animator.start()
            content.animate().alpha(1f).setDuration(animDuration).start()
            icon.animate().rotation(180f).setDuration(animDuration).start()
        } else {
            // Animate from current height to 0
            val initialHeight = content.height
            val animator = android.animation.ValueAnimator.ofInt(initialHeight, 0)
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                content.layoutParams.height = value
                content.requestLayout()
            }
            animator.duration = animDuration
            animator.start()
            content.animate().alpha(0f).setDuration(animDuration).start()
            // The listener is attached after start() but before the animation ends, so
            // onAnimationEnd still fires.
            animator.addListener(
                object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        // The end state is reset to GONE, full alpha and WRAP_CONTENT, so the next
                        // toggle reads it as collapsed and a later expand measures afresh.
                        content.visibility = View.GONE
                        content.alpha = 1f
                        content.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        content.requestLayout()
                    }
                },
            )
            icon.animate().rotation(0f).setDuration(animDuration).start()
        }
    }

    // ----------------------------
    // Methods
    // ----------------------------

    /** Design px -> container px */
    private fun designPx(dp: Float): Int = (dp * scale).toInt().coerceAtLeast(1)

    /** Keep the sheet fully on-screen with a consistent top margin on tall bounds. */
    private fun clampSheetHeight(sheet: View) {
        // The height limit is the bounds height minus 24 design units, but never less than 220
        // design units. Example: bounds 1000 px tall at scale 2 give 952, while bounds 400 px tall
        // give 352, which is raised to 440.
        val maxHeight =
            (
                bounds.height() -
                    designPx(ShoppingBottomSheetView.TOP_SHEET_MARGIN_DP)
            ).coerceAtLeast(designPx(ShoppingBottomSheetView.MIN_SHEET_HEIGHT_DP))
        // The sheet is only ever shrunk. A shorter sheet keeps its wrapped height.
        if (sheet.height <= maxHeight) return

        sheet.layoutParams =
            sheet.layoutParams.apply {
                height = maxHeight
            }
        sheet.requestLayout()
    }

    /** Update page indicators for the image carousel. */
    private fun updateIndicators(
        images: List<String>,
        selected: Int,
    ) {
        // The dots are cleared on each call, so empty and single-image lists end up with no dots.
        carouselIndicator?.removeAllViews()
        if (images.size <= 1) return

        repeat(images.size) { i ->
            val dot =
                View(context).apply {
                    setBackgroundResource(
                        if (i == selected) R.drawable.ic_join_dot_selected else R.drawable.ic_join_dot_unselected,
                    )
                    // The dots are 24×24 px with an 8 px gap, in raw pixels that do not use scale.
                    layoutParams = LinearLayout.LayoutParams(24, 24).apply { marginEnd = 8 }
                }
            carouselIndicator?.addView(dot)
        }
    }

    // ----------------------------
    // Companion (Constants)
    // ----------------------------

    private companion object {
        /**
         * These values are in design units and are turned into pixels through designPx.
         */
        private const val TOP_SHEET_MARGIN_DP = 24f
        private const val MIN_SHEET_HEIGHT_DP = 220f
        private const val TOP_CORNER_RADIUS_DP = 16f
    }
}
