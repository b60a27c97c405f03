/*
 * Pairs a size type with a number read according to it.
 */
package com.telverio.androidsdk

data class CardSize(
    var type: CardSizeType,
    var value: Float
)
