/*
 * Defines the closed set of tracking events and pairs each with the exact string used for it on
 * the wire. The constants are grouped by area: widget setup, story, interaction, ad, widget,
 * product, page, cart and generic or watch metrics. Code that sends an event reads [value], and
 * code that receives a raw string turns it back into a constant with [fromString]. The strings
 * follow two naming styles: camelCase for the first group and a few story events, and
 * lowercase-hyphenated for the rest.
 */
package com.telverio.androidsdk.internal.data.model

/**
 * Tracking event types.
 *
 * The raw string is exposed as [value]. Use [fromString] to resolve a wire-format string.
 */
enum class JOINTrackingEvent(val value: String) {
    // region Init
    EVENT_WIDGET_MOUNTED("widgetMounted"),
    EVENT_STORIES_FETCHED("storiesFetched"),
    /**
     * The numeric suffix belongs to both the constant name and the wire string, so the 50 and 75
     * variants are separate events and are matched separately.
     */
    EVENT_COMPONENT_VISIBLE_50("componentVisible50"),
    EVENT_COMPONENT_VISIBLE_75("componentVisible75"),
    EVENT_FIRST_CLICK_ON_WIDGET("firstClickOnWidget"),
    EVENT_ADDITIONAL_CLICK_ON_WIDGET("additionalClickOnWidget"),
    // endregion

    // region Story Events
    EVENT_STORY_PAGE_VISIBLE("storyPageVisible"),
    /**
     * This string is still camelCase, even though it sits in the story region where most strings
     * are hyphenated.
     */
    EVENT_STORY_LAST_PAGE_VISIBLE("storyLastPageVisible"),
    EVENT_STORY_CLICK_ON_CALL_TO_ACTION("storyClickOnCallToAction"),
    /**
     * From here on the strings are hyphenated, so a camelCase spelling such as "storyChapterView"
     * does not resolve.
     */
    EVENT_STORY_CHAPTER_VIEW("story-chapter-view"),
    EVENT_STORY_FIRST_CHAPTER_VIEW("story-first-chapter-view"),
    EVENT_STORY_LAST_CHAPTER_VIEW("story-last-chapter-view"),
    EVENT_STORY_VIEW("story-view"),
    EVENT_STORY_COMPLETED("story-completed"),
    EVENT_STORY_CHAPTER_EXIT("story-chapter-exit"),
    EVENT_STORY_EXIT("story-exit"),
    EVENT_STORY_TAP_NEXT("story-tap-next"),
    EVENT_STORY_TAP_PREVIOUS("story-tap-previous"),
    EVENT_STORY_SWIPE_NEXT("story-swipe-next"),
    EVENT_STORY_SWIPE_PREVIOUS("story-swipe-previous"),
    EVENT_STORY_PAUSE("story-pause"),
    EVENT_STORY_UNPAUSE("story-unpause"),
    EVENT_STORY_MUTE("story-mute"),
    EVENT_STORY_UN_MUTE("story-unmute"),
    EVENT_STORY_SHARE("story-share"),
    EVENT_STORY_REACT("story-react"),
    EVENT_STORY_COMMENT("story-comment"),
    EVENT_STORY_ERROR("story-error"),
    // endregion

    // region Interaction Events
    EVENT_INTERACTION_VIEW("interaction-view"),
    EVENT_INTERACTION_COMPLETED("interaction-completed"),
    EVENT_INTERACTION_ENGAGE("interaction-engage"),
    EVENT_INTERACTION_EXIT("interaction-exit"),
    EVENT_INTERACTION_ERROR("interaction-error"),
    // endregion

    // region Ad Events
    EVENT_AD_REQUEST_SENT("ad-request-sent"),
    EVENT_AD_FILLED("ad-filled"),
    EVENT_AD_LOADED("ad-loaded"),
    EVENT_AD_INSERTED("ad-inserted"),
    EVENT_AD_VIEW("ad-view"),
    EVENT_AD_ENGAGE("ad-engage"),
    EVENT_AD_EXIT("ad-exit"),
    EVENT_AD_PAUSE("ad-pause"),
    EVENT_AD_UNPAUSE("ad-unpause"),
    EVENT_AD_ERROR("ad-error"),
    // endregion

    // region Widget Events
    EVENT_WIDGET_INITIALIZED("widget-initialized"),
    EVENT_WIDGET_DATA_LOADED("widget-data-loaded"),
    EVENT_WIDGET_DISPLAYED("widget-displayed"),
    EVENT_WIDGET_THUMBNAIL_READY("widget-thumbnail-ready"),
    EVENT_WIDGET_VIEW_50("widget-view-50"),
    EVENT_WIDGET_VIEW_75("widget-view-75"),
    EVENT_WIDGET_VIEW_100("widget-view-100"),
    EVENT_WIDGET_VIEW_100_EXTENDED("widget-view-100-extended"),
    EVENT_WIDGET_CLICK("widget-click"),
    EVENT_WIDGET_PLAYER_CLOSE("widget-player-close"),
    EVENT_WIDGET_SCROLLED("widget-scrolled"),
    EVENT_WIDGET_CLOSE("widget-close"),
    EVENT_WIDGET_ERROR("widget-error"),
    // endregion

    // region Product Events
    EVENT_PRODUCT_LOADED("product-loaded"),
    EVENT_PRODUCT_VIEW("product-view"),
    EVENT_PRODUCT_DETAILS_VIEW("product-details-view"),
    EVENT_PRODUCT_ENGAGE("product-engage"),
    EVENT_PRODUCT_ERROR("product-error"),
    // endregion

    // region Page Events
    EVENT_PAGE_LOADED("page-loaded"),
    EVENT_PAGE_VIEW("page-view"),
    EVENT_PAGE_EXIT("page-exit"),
    EVENT_PAGE_CHECK("page-check"),
    EVENT_PAGE_ENGAGE("page-engage"),
    // endregion

    // region Additional Events
    EVENT_PRODUCT_ADD_TO_CART("product-add-to-cart"),
    EVENT_PRODUCT_REMOVE_FROM_CART("product-remove-from-cart"),
    EVENT_PRODUCT_ADD_TO_FAVORITE("product-add-to-favorite"),
    EVENT_CART_SELL("cart-sell"),
    EVENT_PRODUCT_SELL("product-sell"),
    // endregion

    // region Generic Events
    EVENT_GENERIC_EVENT("generic-event"),
    EVENT_WATCH_METRIC("watch-metric"),
    EVENT_CUSTOM_CONVERSION("custom-conversion"),
    /**
     * The watch-metric sub-events are separate strings; lookup is by exact match, not prefix, so
     * "watch-metric-video-played" resolves only here, never to EVENT_WATCH_METRIC.
     */
    EVENT_WATCH_METRIC_PLAYER_OPENING("watch-metric-player-opening"),
    EVENT_WATCH_METRIC_VIDEO_PLAYED("watch-metric-video-played"),
    EVENT_WATCH_METRIC_PLAYER_BUFFERING("watch-metric-player-buffering"),
    // endregion
    ;

    companion object {
        /**
         * Scans [entries] in declaration order and returns the first constant whose [value] equals
         * the input exactly, case-sensitively; for example, "ad-view" gives EVENT_AD_VIEW, while
         * "Ad-View" or "adView" gives null.
         */
        fun fromString(value: String): JOINTrackingEvent? = entries.firstOrNull { it.value == value }
    }
}
