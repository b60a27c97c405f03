package com.telverio.androidsdk.internal.ui.interaction.runtime

/**
 * Tag string that identifies the add-to-cart popup.
 */
private const val ADD_TO_CART_POPUP_TAG = "addToCartPopup"
