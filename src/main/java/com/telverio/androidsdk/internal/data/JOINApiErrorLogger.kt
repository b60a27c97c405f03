/*
 * Turns Retrofit HTTP failures and I/O failures into a JOINApiError and logs each one at error
 * level. HTTP errors take their message from the response body when possible and otherwise from
 * the exception text. Every path ends in log, which collapses whitespace before building the
 * error.
 */
package com.telverio.androidsdk.internal.data

import android.util.Log
import retrofit2.HttpException
import java.io.IOException

object JOINApiErrorLogger {
    private const val TAG = "TelveRio"
    /**
     * Captures the quoted value of the first message, error, detail or description key, so
     * {"error": "Bad token"} yields Bad token.
     */
    private val apiMessageRegex = Regex(
        pattern = """"(?:message|error|detail|description)"\s*:\s*"([^"]+)"""",
        option = RegexOption.IGNORE_CASE
    )

    fun fromHttpException(exception: HttpException): JOINApiError {
        val code = exception.code()
        val message = extractMessage(exception)
        return log(code, message)
    }

    fun fromIOException(exception: IOException): JOINApiError {
        // Uses code -1 because there is no HTTP status.
        val message = exception.message.orEmpty().ifBlank { "Network error" }
        return log(-1, message)
    }

    fun log(code: Int, message: String): JOINApiError {
        val normalizedMessage = message.normalizeMessage()
        val apiError = JOINApiError(code = code, message = normalizedMessage)
        Log.e(TAG, apiError.logLine)
        return apiError
    }

    private fun extractMessage(exception: HttpException): String {
        // Reading the body can throw, so a failure becomes an empty string and the exception
        // message is used instead.
        val body = runCatching { exception.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        val messageFromBody = extractMessageFromBody(body)
        if (messageFromBody.isNotBlank()) return messageFromBody
        return exception.message().orEmpty().ifBlank { "Unknown API error" }
    }

    private fun extractMessageFromBody(body: String): String {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return ""

        val fromJson = apiMessageRegex.find(trimmed)?.groupValues?.getOrNull(1).orEmpty()
        if (fromJson.isNotBlank()) return fromJson

        return trimmed
            .removePrefix("\"")
            .removeSuffix("\"")
            .replace("\\\"", "\"")
            .replace("\\n", " ")
            .trim()
    }

    private fun String.normalizeMessage(): String {
        val collapsed = trim().replace("\\s+".toRegex(), " ")
        return collapsed.ifBlank { "Unknown API error" }
    }
}
