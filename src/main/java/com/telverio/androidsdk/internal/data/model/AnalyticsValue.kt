/*
 * Groups each tracking event under a fixed category string: story, widget, interaction, ad,
 * external, product or performance. The mapping is a single pure extension function with no state,
 * so calling it in any order or from any thread gives the same answer for the same event.
 */
package com.telverio.androidsdk.internal.data.model

/**
 * Returns one of seven lowercase literals, so callers can compare the result with plain strings;
 * for example EVENT_AD_FILLED.toCategory() returns "ad" and EVENT_WATCH_METRIC returns
 * "performance".
 */
fun JOINTrackingEvent.toCategory(): String {

    // The when is used as an expression, so the first matching branch is the result; each event is
    // listed once, which means the order of lines inside a block does not change the outcome.
    return when (this) {
        JOINTrackingEvent.EVENT_STORY_VIEW -> "story"
        JOINTrackingEvent.EVENT_STORY_CHAPTER_VIEW -> "story"
        JOINTrackingEvent.EVENT_STORY_FIRST_CHAPTER_VIEW -> "story"
        JOINTrackingEvent.EVENT_STORY_LAST_CHAPTER_VIEW -> "story"
        JOINTrackingEvent.EVENT_STORY_COMPLETED -> "story"
        JOINTrackingEvent.EVENT_STORY_ERROR -> "story"
        JOINTrackingEvent.EVENT_STORY_CHAPTER_EXIT -> "story"
        JOINTrackingEvent.EVENT_STORY_EXIT -> "story"
        JOINTrackingEvent.EVENT_STORY_TAP_NEXT -> "story"
        JOINTrackingEvent.EVENT_STORY_TAP_PREVIOUS -> "story"
        JOINTrackingEvent.EVENT_STORY_SWIPE_NEXT -> "story"
        JOINTrackingEvent.EVENT_STORY_SWIPE_PREVIOUS -> "story"
        JOINTrackingEvent.EVENT_STORY_PAUSE -> "story"
        JOINTrackingEvent.EVENT_STORY_UNPAUSE -> "story"
        JOINTrackingEvent.EVENT_STORY_MUTE -> "story"
        JOINTrackingEvent.EVENT_STORY_UN_MUTE -> "story"
        JOINTrackingEvent.EVENT_STORY_SHARE -> "story"
        JOINTrackingEvent.EVENT_STORY_REACT -> "story"
        JOINTrackingEvent.EVENT_STORY_COMMENT -> "story"

        // Widget lifecycle and visibility events, including the 50, 75 and 100 view thresholds,
        // map to "widget", the same value the fallback branch returns.
        JOINTrackingEvent.EVENT_WIDGET_INITIALIZED -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_DATA_LOADED -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_DISPLAYED -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_THUMBNAIL_READY -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_VIEW_50 -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_VIEW_75 -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_VIEW_100 -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_VIEW_100_EXTENDED -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_CLICK -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_PLAYER_CLOSE -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_SCROLLED -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_CLOSE -> "widget"
        JOINTrackingEvent.EVENT_WIDGET_ERROR -> "widget"

        // All five interaction events, from view to error, share "interaction".
        JOINTrackingEvent.EVENT_INTERACTION_VIEW -> "interaction"
        JOINTrackingEvent.EVENT_INTERACTION_COMPLETED -> "interaction"
        JOINTrackingEvent.EVENT_INTERACTION_ENGAGE -> "interaction"
        JOINTrackingEvent.EVENT_INTERACTION_EXIT -> "interaction"
        JOINTrackingEvent.EVENT_INTERACTION_ERROR -> "interaction"

        // The ad flow from request sent through error, including pause and unpause, maps to "ad".
        JOINTrackingEvent.EVENT_AD_REQUEST_SENT -> "ad"
        JOINTrackingEvent.EVENT_AD_FILLED -> "ad"
        JOINTrackingEvent.EVENT_AD_LOADED -> "ad"
        JOINTrackingEvent.EVENT_AD_INSERTED -> "ad"
        JOINTrackingEvent.EVENT_AD_VIEW -> "ad"
        JOINTrackingEvent.EVENT_AD_ENGAGE -> "ad"
        JOINTrackingEvent.EVENT_AD_EXIT -> "ad"
        JOINTrackingEvent.EVENT_AD_PAUSE -> "ad"
        JOINTrackingEvent.EVENT_AD_UNPAUSE -> "ad"
        JOINTrackingEvent.EVENT_AD_ERROR -> "ad"

        // Page events plus EVENT_GENERIC_EVENT and EVENT_CUSTOM_CONVERSION all fall under
        // "external", even though the last two have no page in their names.
        JOINTrackingEvent.EVENT_PAGE_VIEW -> "external"
        JOINTrackingEvent.EVENT_PAGE_LOADED -> "external"
        JOINTrackingEvent.EVENT_PAGE_EXIT -> "external"
        JOINTrackingEvent.EVENT_PAGE_CHECK -> "external"
        JOINTrackingEvent.EVENT_PAGE_ENGAGE -> "external"
        JOINTrackingEvent.EVENT_GENERIC_EVENT -> "external"
        JOINTrackingEvent.EVENT_CUSTOM_CONVERSION -> "external"

        // Cart and sale events, including EVENT_CART_SELL, are counted as "product"; there is no
        // separate cart category.
        JOINTrackingEvent.EVENT_PRODUCT_LOADED -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_VIEW -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_DETAILS_VIEW -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_ENGAGE -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_ERROR -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_CART -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_REMOVE_FROM_CART -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_ADD_TO_FAVORITE -> "product"
        JOINTrackingEvent.EVENT_CART_SELL -> "product"
        JOINTrackingEvent.EVENT_PRODUCT_SELL -> "product"

        // This is the only event in "performance". The else branch that follows returns "widget"
        // for any event not listed, so an unlisted event still gets a category instead of causing
        // an error.
        JOINTrackingEvent.EVENT_WATCH_METRIC -> "performance"

        else -> {
            "widget"
        }
    }
}
