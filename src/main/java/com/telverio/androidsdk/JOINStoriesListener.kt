package com.telverio.androidsdk

/**
 * Every member has a default body, so an implementation overrides only the callbacks it needs;
 * left alone, onContentLinkClick returns false and addToCart never calls onResult.
 */
interface JOINStoriesListener {
    /** Is called when player is launched and loaded */
    fun onPlayerLoaded() {}

    /** Is called when player is dismissed (via manually via close button, or automatically when story has finished by itself) */
    fun onPlayerDismissed(type: OnDismissState) {}

    /** Is called when something goes wrong while fetching stories for player */
    fun onPlayerFetchError(errorMessage: String) { }

    /** Is called when player is fetched successfully (stories are ready to show) */
    fun onPlayerFetchSuccess() {}

    /** Is called when something goes wrong while fetching triggers for the widget */
    fun onTriggerFetchError(errorMessage: String) {}

    /** Is called when triggers are fetched, but there are no relevant stories for the current JOIN block id */
    fun onTriggerFetchEmpty() {}

    /** Is called when triggers are fetched, and there are new stories for the current JOIN block id */
    fun onTriggerFetchSuccess(itemCount: Int) {}

    /** Is called when story is clicked and action is "Action Link" */
    fun onContentLinkClick(link: String): Boolean { return false }

    /** Is called when story is clicked and action is "Add to Cart" */
    fun addToCart(offerId: String, onResult: (Boolean) -> Unit) { }

    fun shoppingRedirect(offerId: String) { }

    fun seeToCart() { }
}
