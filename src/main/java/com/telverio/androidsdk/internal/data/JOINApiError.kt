package com.telverio.androidsdk.internal.data

data class JOINApiError(
    val code: Int,
    val message: String
) {
    /**
     * Built on each read, e.g. code 404 and message Not found gives [TelveRio] Error 404:
     * "Not found".
     */
    val logLine: String
        get() = "[TelveRio] Error $code: \"$message\""
}
