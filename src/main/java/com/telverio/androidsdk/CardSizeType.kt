/*
 * Closed set of the two ways a CardSize value is read.
 */
package com.telverio.androidsdk

sealed interface CardSizeType {
    data object Ratio : CardSizeType
    data object Fixed : CardSizeType
}
