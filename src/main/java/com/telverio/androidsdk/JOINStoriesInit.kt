package com.telverio.androidsdk

/**
 * maxStories defaults to -1, as in showVerticalPlayer; all fields are mutable.
 */
data class JOINStoriesInit(
    var alias: String,
    var maxStories: Int = -1,
    var customParameters: Map<String, String> = emptyMap(),
    var pageName: String? = null, // Optional parameter to specify a particular page name
    var productId: String? = null
)
