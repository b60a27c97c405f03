/*
 * Holds the team id and the language, country and currency that go with a story request. capture
 * builds one from a Locale and falls back to US values when the region is unusable.
 */
package com.telverio.androidsdk.internal.data

import java.util.Currency
import java.util.Locale

internal data class StoryRequestContext(
    val teamId: String,
    val language: String,
    val countryCode: String,
    val currencyCode: String,
) {
    companion object {
        fun capture(teamId: String, locale: Locale = Locale.getDefault()): StoryRequestContext {
            // Only two-letter region codes are kept, uppercased; an empty region or a numeric one
            // such as 419 falls back to US.
            val countryCode = locale.country.takeIf { it.length == 2 }?.uppercase(Locale.ROOT)
                ?: Locale.US.country
            // Currency.getInstance throws for regions it has no currency for, and such failures
            // fall back to the US currency.
            val currencyCode = runCatching {
                Currency.getInstance(Locale("", countryCode)).currencyCode.uppercase(Locale.ROOT)
            }.getOrElse {
                Currency.getInstance(Locale.US).currencyCode.uppercase(Locale.ROOT)
            }
            return StoryRequestContext(
                teamId = teamId,
                language = locale.language,
                countryCode = countryCode,
                currencyCode = currencyCode,
            )
        }
    }
}
