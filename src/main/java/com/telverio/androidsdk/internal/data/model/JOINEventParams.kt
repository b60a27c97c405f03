/*
 * Gathers the string keys of JOIN event parameters as compile-time constants, grouped by the part
 * of an event they describe: metadata and common fields, device, integration context, story,
 * interaction, ad, product, widget, metric, page, transaction and conversion. The object holds no
 * state and no logic, so there is no call order to respect; each member is a const val, which
 * Kotlin inlines as a literal string at every use site. Because the object is internal, the keys
 * are visible only inside this module and are not part of the SDK's public API. Every value is its
 * constant's name in lower snake_case, and no two constants share a value.
 */
package com.telverio.androidsdk.internal.data.model

/**
 * Defines all possible JOIN event keys based on the event schema.
 */
internal object JOINEventParams {

    // Event metadata
    const val EVENT_CATEGORY = "event_category"
    /**
     * Only the key names live here; the type and format of the value sent under each key are
     * decided wherever the event is built. Renaming a string changes the key emitted under it,
     * while renaming a constant changes only source code.
     */
    const val EVENT_TYPE = "event_type"

    // Common event params
    const val EVENT_VERSION = "event_version"
    /**
     * Creation date and timezone are separate keys, so the two values travel as distinct fields
     * rather than one combined one.
     */
    const val EVENT_DATE_CREATION = "event_date_creation"
    const val EVENT_DATE_TIMEZONE = "event_date_timezone"
    const val EVENT_OWNER = "event_owner"
    const val EVENT_IS_DEBUG = "event_is_debug"
    const val EVENT_USER_ID = "event_user_id"
    const val EVENT_USER_CONSENT = "event_user_consent"
    /**
     * EVENT_USER_CONSENT and EVENT_USER_CONSENT_TCF are two distinct keys; the second differs only
     * by its suffix, so picking the wrong constant silently writes to the other field.
     */
    const val EVENT_USER_CONSENT_TCF = "event_user_consent_tcf"
    const val EVENT_USER_STATUS = "event_user_status"
    const val EVENT_USER_GROUPS = "event_user_groups"
    /**
     * Session id is the last of the common event_ keys; the device and integration groups below
     * keep the same event_ prefix on their values.
     */
    const val EVENT_SESSION_ID = "event_session_id"

    // Device params
    const val EVENT_DEVICE_TYPE = "event_device_type"
    const val EVENT_DEVICE_VENDOR = "event_device_vendor"
    const val EVENT_DEVICE_MODEL = "event_device_model"
    const val EVENT_DEVICE_OS_NAME = "event_device_os_name"
    const val EVENT_DEVICE_OS_VERSION = "event_device_os_version"
    /**
     * Screen width, height, colour and ratio each get their own key, and the pixel ratio below is
     * a further key kept apart from the screen ratio.
     */
    const val EVENT_DEVICE_SCREEN_WIDTH = "event_device_screen_width"
    const val EVENT_DEVICE_SCREEN_HEIGHT = "event_device_screen_height"
    const val EVENT_DEVICE_SCREEN_COLOR = "event_device_screen_color"
    const val EVENT_DEVICE_SCREEN_RATIO = "event_device_screen_ratio"
    const val EVENT_DEVICE_PIXEL_RATIO = "event_device_pixel_ratio"
    /**
     * Network type and effective network type are two separate keys, so both values can be
     * reported side by side.
     */
    const val EVENT_DEVICE_NETWORK_TYPE = "event_device_network_type"
    const val EVENT_DEVICE_NETWORK_EFFECTIVE_TYPE = "event_device_network_effective_type"
    const val EVENT_DEVICE_ORIENTATION = "event_device_orientation"
    const val EVENT_DEVICE_BATTERY_LEVEL = "event_device_battery_level"

    // Integration / App Context params
    const val EVENT_INTEGRATION_ENVIRONMENT = "event_integration_environment"
    const val EVENT_INTEGRATION_PAGE_TYPE = "event_integration_page_type"
    const val EVENT_INTEGRATION_LOCATION_NAME = "event_integration_location_name"
    const val EVENT_INTEGRATION_APP_ID = "event_integration_app_id"
    const val EVENT_INTEGRATION_APP_NAME = "event_integration_app_name"
    const val EVENT_INTEGRATION_APP_VERSION = "event_integration_app_version"
    const val EVENT_INTEGRATION_APP_LOCATION = "event_integration_app_location"
    const val EVENT_INTEGRATION_APP_SOURCE = "event_integration_app_source"
    const val EVENT_INTEGRATION_APP_LANGUAGE = "event_integration_app_language"
    const val EVENT_INTEGRATION_APP_LANGUAGE_LOCALE = "event_integration_app_language_locale"
    const val EVENT_INTEGRATION_APP_SDK_VERSION = "event_integration_app_sdk_version"
    const val EVENT_INTEGRATION_APP_SDK_TYPE = "event_integration_app_sdk_type"
    /**
     * EVENT_SEGMENTATION_KEY is listed in the integration group but lacks the integration_
     * segment; its value is "event_segmentation_key".
     */
    const val EVENT_SEGMENTATION_KEY = "event_segmentation_key"

    // story params
    const val STORY_ID = "story_id"
    const val STORY_TITLE = "story_title"
    const val STORY_LABEL = "story_label"
    const val STORY_SUB_LABEL = "story_sub_label"
    /**
     * From here on, many story keys come in story-level and chapter-level pairs, such as
     * STORY_COMPLETION and STORY_CHAPTER_COMPLETION, whose values differ only by the chapter_
     * segment.
     */
    const val STORY_LAST_PUBLISHED_DATE = "story_last_published_date"
    const val STORY_HAS_SUBTITLES = "story_has_subtitles"
    const val STORY_HAS_INTERACTIONS = "story_has_interactions"
    const val STORY_HAS_SOUND = "story_has_sound"
    const val STORY_CHAPTER_COUNT = "story_chapter_count"
    const val STORY_INTERACTION_COUNT = "story_interaction_count"
    const val STORY_DURATION = "story_duration"
    const val STORY_CHAPTER_INDEX = "story_chapter_index"
    const val STORY_CHAPTER_DURATION = "story_chapter_duration"
    /**
     * The previous chapter index has its own key, so it never overwrites the current one stored
     * under STORY_CHAPTER_INDEX.
     */
    const val STORY_PREVIOUS_CHAPTER_INDEX = "story_previous_chapter_index"
    const val STORY_INDEX_IN_WIDGET = "story_index_in_widget"
    const val STORY_MUTED = "story_muted"
    const val STORY_DISPLAYED_FORMAT = "story_displayed_format"
    const val STORY_COMPLETION = "story_completion"
    const val STORY_CHAPTER_COMPLETION = "story_chapter_completion"
    const val STORY_VIEWING_TIME = "story_viewing_time"
    const val STORY_CHAPTER_VIEWING_TIME = "story_chapter_viewing_time"
    const val STORY_IS_ACTIVE = "story_is_active"
    /**
     * Each is_active key has a matching _reason key, at both story and chapter level, giving four
     * keys in all.
     */
    const val STORY_IS_ACTIVE_REASON = "story_is_active_reason"
    const val STORY_CHAPTER_IS_ACTIVE = "story_chapter_is_active"
    const val STORY_CHAPTER_IS_ACTIVE_REASON = "story_chapter_is_active_reason"
    const val STORY_EXIT_REASON = "story_exit_reason"
    const val STORY_CHAPTER_EXIT_REASON = "story_chapter_exit_reason"
    const val STORY_PAUSE_DURATION = "story_pause_duration"
    const val STORY_SHARING_DEPTH = "story_sharing_depth"
    const val STORY_SHARING_DESTINATION = "story_sharing_destination"
    const val STORY_REACTION_TYPE = "story_reaction_type"
    const val STORY_REACTION_VALUE = "story_reaction_value"
    const val STORY_VERSION = "story_version"
    const val STORY_VARIANT = "story_variant"
    const val STORY_SUB_VARIANT = "story_sub_variant"
    /**
     * An error message and error code pair recurs with the group's prefix in six groups: story,
     * interaction, ad, product, widget and page. The event, metric, transaction and conversion
     * groups have no such pair.
     */
    const val STORY_ERROR_MESSAGE = "story_error_message"
    const val STORY_ERROR_CODE = "story_error_code"

    // Interaction params
    const val INTERACTION_ID = "interaction_id"
    const val INTERACTION_TYPE = "interaction_type"
    const val INTERACTION_SUB_TYPE = "interaction_sub_type"
    const val INTERACTION_VARIANT = "interaction_variant"
    const val INTERACTION_ENGAGE_TYPE = "interaction_engage_type"
    /**
     * Engage values use numbered slots _1 and _2; the product and page groups repeat that pattern,
     * while the ad group has a single unnumbered AD_ENGAGE_VALUE.
     */
    const val INTERACTION_ENGAGE_VALUE_1 = "interaction_engage_value_1"
    const val INTERACTION_ENGAGE_VALUE_2 = "interaction_engage_value_2"
    const val INTERACTION_ENGAGE_URL = "interaction_engage_url"
    const val INTERACTION_ENGAGE_LABEL = "interaction_engage_label"
    const val INTERACTION_ENGAGING_TIME = "interaction_engaging_time"
    const val INTERACTION_VIEWING_TIME = "interaction_viewing_time"
    const val INTERACTION_HAS_BEEN_BLOCKING = "interaction_has_been_blocking"
    const val INTERACTION_IS_ALREADY_COMPLETED = "interaction_is_already_completed"
    /**
     * Three first-engage or completion keys sit side by side here; the story-level variant still
     * carries the interaction_ prefix, so its value starts with "interaction_is_story".
     */
    const val INTERACTION_IS_FIRST_ENGAGE = "interaction_is_first_engage"
    const val INTERACTION_IS_STORY_FIRST_ENGAGE = "interaction_is_story_first_engage"
    const val INTERACTION_IS_COMPLETION_ENGAGE = "interaction_is_completion_engage"
    const val INTERACTION_EXIT_STATE = "interaction_exit_state"
    const val INTERACTION_ERROR_MESSAGE = "interaction_error_message"
    const val INTERACTION_ERROR_CODE = "interaction_error_code"

    // Ad params
    const val AD_CONFIG_ID = "ad_config_id"
    /**
     * External identifiers use three numbered slots, 1 to 3, and AD_ALGORITHM_CONFIG_1 to _3 below
     * follow the same numbering.
     */
    const val AD_EXTERNAL_IDENTIFIER_1 = "ad_external_identifier_1"
    const val AD_EXTERNAL_IDENTIFIER_2 = "ad_external_identifier_2"
    const val AD_EXTERNAL_IDENTIFIER_3 = "ad_external_identifier_3"
    const val AD_SERVER = "ad_server"
    const val AD_TYPE = "ad_type"
    const val AD_ALGORITHM = "ad_algorithm"
    const val AD_ALGORITHM_CONFIG_1 = "ad_algorithm_config_1"
    const val AD_ALGORITHM_CONFIG_2 = "ad_algorithm_config_2"
    const val AD_ALGORITHM_CONFIG_3 = "ad_algorithm_config_3"
    const val AD_FORMAT = "ad_format"
    const val AD_ENGAGE_TYPE = "ad_engage_type"
    const val AD_ENGAGE_VALUE = "ad_engage_value"
    const val AD_EXIT_TYPE = "ad_exit_type"
    const val AD_VIEWING_TIME = "ad_viewing_time"
    const val AD_COMPLETION = "ad_completion"
    const val AD_PAUSE_DURATION = "ad_pause_duration"
    const val AD_TARGETING = "ad_targeting"
    const val AD_AUTHORIZED_CONTROLS = "ad_authorized_controls"
    /**
     * AD_INCREMENTAL_VALUE and AD_IS_FIRST_VIEW have no counterpart in the other groups.
     */
    const val AD_INCREMENTAL_VALUE = "ad_incremental_value"
    const val AD_IS_FIRST_VIEW = "ad_is_first_view"
    const val AD_ERROR_MESSAGE = "ad_error_message"
    const val AD_ERROR_CODE = "ad_error_code"

    // Product params
    const val PRODUCT_ID = "product_id"
    const val PRODUCT_VARIANT = "product_variant"
    const val PRODUCT_ENGAGE_TYPE = "product_engage_type"
    const val PRODUCT_ENGAGE_VALUE_1 = "product_engage_value_1"
    const val PRODUCT_ENGAGE_VALUE_2 = "product_engage_value_2"
    const val PRODUCT_ENGAGE_URL = "product_engage_url"
    const val PRODUCT_ENGAGE_LABEL = "product_engage_label"
    const val PRODUCT_IS_FIRST_ENGAGE = "product_is_first_engage"
    const val PRODUCT_IS_COMPLETION_ENGAGE = "product_is_completion_engage"
    /**
     * Three price keys coexist: price, base price and final price, each written to its own field.
     */
    const val PRODUCT_PRICE = "product_price"
    const val PRODUCT_BASE_PRICE = "product_base_price"
    const val PRODUCT_FINAL_PRICE = "product_final_price"
    const val PRODUCT_QUANTITY = "product_quantity"
    /**
     * CURRENCY carries no product_ prefix, so its key is the bare string "currency" even though it
     * sits in the product group.
     */
    const val CURRENCY = "currency"
    const val PRODUCT_ERROR_MESSAGE = "product_error_message"
    const val PRODUCT_ERROR_CODE = "product_error_code"

    // Widget params
    const val WIDGET_ID = "widget_id"
    const val WIDGET_ALIAS = "widget_alias"
    const val WIDGET_TYPE = "widget_type"
    const val WIDGET_PLAYER_TYPE = "widget_player_type"
    const val WIDGET_SHAPE = "widget_shape"
    const val WIDGET_LAYOUT = "widget_layout"
    const val WIDGET_INTEGRATION_TYPE = "widget_integration_type"
    /**
     * Relative position and position are distinct keys for the widget's placement, each with its
     * own value.
     */
    const val WIDGET_INTEGRATION_RELATIVE_POSITION = "widget_integration_relative_position"
    const val WIDGET_INTEGRATION_POSITION = "widget_integration_position"
    const val WIDGET_STORY_COUNT = "widget_story_count"
    const val WIDGET_DURATION_DISPLAYED = "widget_duration_displayed"
    const val WIDGET_CLICK_COUNT = "widget_click_count"
    const val WIDGET_PLAYER_CLOSE_REASON = "widget_player_close_reason"
    const val WIDGET_CLOSE_REASON = "widget_close_reason"
    const val WIDGET_VERSION = "widget_version"
    const val WIDGET_VARIANT = "widget_variant"
    const val WIDGET_SUB_VARIANT = "widget_sub_variant"
    const val WIDGET_AUDIENCE_SLOTS_MATCHED = "widget_audience_slots_matched"
    const val WIDGET_PAGE_SCROLL_OCCURRED = "widget_page_scroll_occurred"
    /**
     * WIDGET_PRODUCT_ID is a separate key from PRODUCT_ID, so a widget-level value and a
     * product-level value do not collide.
     */
    const val WIDGET_PRODUCT_ID = "widget_product_id"
    const val WIDGET_VISIBLE_DURATION_THRESHOLD = "widget_visible_duration_threshold"
    const val WIDGET_IS_SCROLLABLE = "widget_is_scrollable"
    const val WIDGET_SCROLL_TYPE = "widget_scroll_type"
    /**
     * Data loading time and thumbnail loading time are separate keys, and the data source has its
     * own key between them.
     */
    const val WIDGET_DATA_LOADING_TIME = "widget_data_loading_time"
    const val WIDGET_DATA_LOADED_SOURCE = "widget_data_loaded_source"
    const val WIDGET_THUMBNAIL_LOADING_TIME = "widget_thumbnail_loading_time"
    const val WIDGET_OPEN_TYPE = "widget_open_type"
    /**
     * Video and static cover counts are kept apart; summing them, if needed, happens outside this
     * object.
     */
    const val WIDGET_VIDEO_COVER_COUNT = "widget_video_cover_count"
    const val WIDGET_STATIC_COVER_COUNT = "widget_static_cover_count"
    const val WIDGET_ELEMENT_HEIGHT = "widget_element_height"
    const val WIDGET_ELEMENT_WIDTH = "widget_element_width"
    const val WIDGET_ERROR_MESSAGE = "widget_error_message"
    const val WIDGET_ERROR_CODE = "widget_error_code"

    // Metric params
    const val METRIC_NAME = "metric_name"
    const val METRIC_UNIT = "metric_unit"
    /**
     * Metric slots are numbered from 0, unlike the other groups which start at 1: five number
     * slots (0 to 4), five string slots (0 to 4) and three boolean slots (0 to 2), thirteen value
     * keys in all.
     */
    const val METRIC_NUMBER_VALUE_0 = "metric_number_value_0"
    const val METRIC_NUMBER_VALUE_1 = "metric_number_value_1"
    const val METRIC_NUMBER_VALUE_2 = "metric_number_value_2"
    const val METRIC_NUMBER_VALUE_3 = "metric_number_value_3"
    const val METRIC_NUMBER_VALUE_4 = "metric_number_value_4"
    const val METRIC_STRING_VALUE_0 = "metric_string_value_0"
    const val METRIC_STRING_VALUE_1 = "metric_string_value_1"
    const val METRIC_STRING_VALUE_2 = "metric_string_value_2"
    const val METRIC_STRING_VALUE_3 = "metric_string_value_3"
    const val METRIC_STRING_VALUE_4 = "metric_string_value_4"
    const val METRIC_BOOLEAN_VALUE_0 = "metric_boolean_value_0"
    const val METRIC_BOOLEAN_VALUE_1 = "metric_boolean_value_1"
    const val METRIC_BOOLEAN_VALUE_2 = "metric_boolean_value_2"

    // Page params
    const val PAGE_VIEWING_TIME = "page_viewing_time"
    /**
     * PAGE_CHECK_NAME pairs with five typed value keys: boolean, string, number, object and array.
     */
    const val PAGE_CHECK_NAME = "page_check_name"
    const val PAGE_CHECK_VALUE_BOOLEAN = "page_check_value_boolean"
    const val PAGE_CHECK_VALUE_STRING = "page_check_value_string"
    const val PAGE_CHECK_VALUE_NUMBER = "page_check_value_number"
    const val PAGE_CHECK_VALUE_OBJECT = "page_check_value_object"
    const val PAGE_CHECK_VALUE_ARRAY = "page_check_value_array"
    const val PAGE_ENGAGE_TYPE = "page_engage_type"
    const val PAGE_ENGAGE_VALUE_1 = "page_engage_value_1"
    const val PAGE_ENGAGE_VALUE_2 = "page_engage_value_2"
    const val PAGE_ERROR_MESSAGE = "page_error_message"
    const val PAGE_ERROR_CODE = "page_error_code"

    // Transaction params
    const val TRANSACTION_ID = "transaction_id"
    /**
     * Only TRANSACTION_ID carries the transaction_ prefix in this group; the amount keys start
     * with total_, and the last two start with product_.
     */
    const val TOTAL_BASE_AMOUNT = "total_base_amount"
    const val TOTAL_FINAL_AMOUNT = "total_final_amount"
    const val PRODUCT_COUNT = "product_count"
    /**
     * PRODUCT_IDS differs from PRODUCT_ID only by its trailing "s", so the two keys are easy to
     * confuse although they name different fields.
     */
    const val PRODUCT_IDS = "product_ids"

    // Conversion params
    const val CONVERSION_NAME = "conversion_name"
    /**
     * The conversion group defines name, type, id and category keys, each prefixed with
     * conversion_.
     */
    const val CONVERSION_TYPE = "conversion_type"
    const val CONVERSION_ID = "conversion_id"
    const val CONVERSION_CATEGORY = "conversion_category"
}
