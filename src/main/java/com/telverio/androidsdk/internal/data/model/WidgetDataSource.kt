/*
 * Tags where widget data was loaded from, each constant carrying a lowercase string.
 */
package com.telverio.androidsdk.internal.data.model

internal enum class WidgetDataSource(val source: String) {
    API("api"),
    CACHE("cache")
}
