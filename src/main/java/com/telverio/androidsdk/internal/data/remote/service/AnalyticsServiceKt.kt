/*
 * Root address constant ending in a slash, as Retrofit requires for base URLs.
 */
package com.telverio.androidsdk.internal.data.remote.service

internal const val ANALYTICS_API_BASE_URL = "https://metrics.analytics-host.example/"
