/*
 * Builds a hidden confirmation popup for an item added to the cart, colored and shaped from the
 * shopping data and sized by a scale factor. The data constructor stores the product and optional
 * selected variant, inflates the layout into itself, hides it, then runs setupViews to fill the
 * text, load the image with Glide and style the two buttons. show() makes it visible. Either
 * button runs its optional callback and then hides the popup again.
 */
package com.telverio.androidsdk.internal.ui.interaction.shopping.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.telverio.androidsdk.R
import com.telverio.androidsdk.internal.data.model.ShoppingData
import com.telverio.androidsdk.internal.data.model.ShoppingProductData
import com.telverio.androidsdk.internal.data.model.ShoppingVariantData
import com.telverio.androidsdk.internal.ui.getDp
import com.telverio.androidsdk.internal.ui.getPx
import com.telverio.androidsdk.internal.ui.interaction.InteractionView
import com.telverio.androidsdk.internal.ui.interaction.getColor
import com.telverio.androidsdk.internal.ui.interaction.getShapeType

/**
 * The inherited constructors only create an empty frame; only the data constructor below sets the
 * lateinit fields and runs setupViews, which reads them.
 */
internal class AddToCartPopupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    ) : FrameLayout(context, attrs, defStyleAttr) {
    
    var onViewCart: (() -> Unit)? = null
    var onContinue: (() -> Unit)? = null
    
    private lateinit var data: ShoppingData
    private lateinit var product: ShoppingProductData
    private var productSelected: ShoppingVariantData? = null
    /**
     * Multiplies every design size below; it stays 0 unless the data constructor sets it.
     */
    private var scaleX = 0f
    
    constructor(
        context: Context,
        data: ShoppingData,
        product: ShoppingProductData,
        productSelected: ShoppingVariantData?,
        scaleX: Float
    ) : this(context) {
        this.data = data
        this.product = product
        this.productSelected = productSelected
        this.scaleX = scaleX
        // The fields are assigned before this so that setupViews can read them; the popup starts
        // GONE and stays so until show() is called.
        LayoutInflater.from(context).inflate(R.layout.popup_added_to_cart, this, true)
        visibility = GONE
        setupViews()
    }
    
    // Scales a design size by scaleX, never below one pixel.
    private fun designPx(dp: Float) = (dp * scaleX).toInt().coerceAtLeast(1)
    
    private fun setupViews() {
        val popupTitle = findViewById<TextView>(R.id.popupTitle)
        val productImage = findViewById<ImageView>(R.id.productImage)
        val productName = findViewById<TextView>(R.id.productName)
        val productPrice = findViewById<TextView>(R.id.productPrice)
        val seeCartButton = findViewById<Button>(R.id.seeCartButton)
        val continueButton = findViewById<Button>(R.id.continueButton)
        
        val accent = data.color.getColor()
        popupTitle.setTextColor(accent)
        popupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f.getPx() * scaleX)
        productName.setTextColor(accent)
        productName.text = product.title
        // The selected variant's price wins, then the product price; with neither, the text is
        // empty.
        productPrice.text = productSelected?.price?.formattedPrice ?: product.price?.formattedPrice ?: ""
        // Uses the variant's first widget image if there is one, otherwise the product's main
        // image.
        val imageUrl = productSelected?.widgetImages?.firstOrNull()?.url ?: product.mainImage?.url
        Glide.with(context).load(imageUrl).apply(RequestOptions.bitmapTransform(RoundedCorners(4.getDp()))).into(productImage)
        productName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f.getPx() * scaleX)
        productPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f.getPx() * scaleX)
        
        // Makes a square image, for example 48 by 48 px when scaleX is 0.75.
        val imgSize = designPx(64f)
        productImage.layoutParams.width = imgSize
        productImage.layoutParams.height = imgSize
        
        val shape = data.shape.getShapeType()
        // A pill always uses a 16 design radius, so 8 at scaleX 0.5; rounded and sharp take the
        // shape's own radius through getPx, then scale it.
        val radius = when (shape) {
            InteractionView.InteractionShapeType.pill -> (16 * scaleX)
            InteractionView.InteractionShapeType.rounded,
            InteractionView.InteractionShapeType.sharp -> shape.radius.getPx() * scaleX
        }
        
        // Each button gets its own params object with a 34 design height and a top margin
        // truncated to whole pixels, for example 51 and 12 at scaleX 1.5.
        val btnParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, designPx(34f)).apply {
            setMargins(0, (8 * scaleX).toInt(), 0, 0)
        }
        seeCartButton.layoutParams = btnParams
        seeCartButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f.getPx() * scaleX)
        seeCartButton.background = GradientDrawable().apply {
            cornerRadius = radius
            setColor(accent)
        }
        // Zero elevation and no state list animator keep the filled button flat, without the
        // platform's shadow or pressed elevation change.
        seeCartButton.elevation = 0f
        seeCartButton.stateListAnimator = null
        // The popup hides even when no callback is set.
        seeCartButton.setOnClickListener {
            onViewCart?.invoke()
            hide()
        }
        
        val btnParams2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, designPx(34f)).apply {
            setMargins(0, (8 * scaleX).toInt(), 0, 0)
        }
        continueButton.layoutParams = btnParams2
        continueButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f.getPx() * scaleX)
        continueButton.setTextColor(accent)
        continueButton.background = GradientDrawable().apply {
            cornerRadius = radius
            setStroke(1.getDp(), accent)
        }
        continueButton.setOnClickListener {
            onContinue?.invoke()
            hide()
        }
    }
    
    fun show() { visibility = VISIBLE }
    private fun hide() { visibility = GONE }
}
