/*
 * Holds a serialized price, an amount string plus currency code, and renders it for display
 * through formattedPrice. The getter parses the amount, uses a locale currency formatter when the
 * code is a recognised currency, and otherwise uses a plain number formatter. If formatting
 * throws, it falls back to the raw code and amount.
 */
package com.telverio.androidsdk.internal.data.model

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ShoppingPriceData(
    @SerialName("value")
    val value: String? = null,
    @SerialName("currency")
    val currency: String? = null
) {
    val formattedPrice: String
        get() {
            val currencyCode = currency
            val valueStr = value ?: return ""
            // A missing or unparseable amount, such as "abc", yields an empty string and never
            // shows the currency alone.
            val doubleValue = valueStr.toDoubleOrNull() ?: return ""
            // Codes shorter than two characters or not recognised use plain number formatting.
            val formatter: NumberFormat = if (currencyCode != null && currencyCode.length > 1 &&
                runCatching { Currency.getInstance(currencyCode) }.isSuccess) {
                NumberFormat.getCurrencyInstance(Locale.getDefault()).also {
                    try {
                        it.currency = Currency.getInstance(currencyCode)
                    } catch (e: Exception) {
                        // Ignore if invalid code
                    }
                }
            } else {
                NumberFormat.getNumberInstance(Locale.getDefault()).also {
                    it.minimumFractionDigits = 2
                    it.maximumFractionDigits = 2
                    if (currencyCode != null) {
                        it.currency = Currency.getInstance("EUR")
                    }
                    if (currencyCode != null) {
                        try { it.currency = Currency.getInstance(currencyCode) } catch(e: Exception){}
                    }
                }
            }
            
            // Ensure 2 decimal places
            formatter.minimumFractionDigits = 2
            // Both branches are fixed to two fraction digits, so 12.5 prints with ".50" and 3.456
            // rounds to two places.
            formatter.maximumFractionDigits = 2
            
            val formatted = try {
                formatter.format(doubleValue)
            } catch (e: Exception) {
                null
            }
            // The fallback is reached only when format throws; it joins code and original text, so
            // "USD" and "9.99" give "USD9.99".
            return formatted ?: "${currencyCode ?: ""}$valueStr"
        }
}
