/*
 * Versioned API root. Its trailing slash keeps relative endpoint paths under the version segment.
 */
package com.telverio.androidsdk.internal.data.remote.service

internal const val API_BASE_URL = "https://api.content-platform.example/v3/"
