/*
 * Lists the two layouts a card collection can take.
 */
package com.telverio.androidsdk

enum class CardOrientation {
    LINEAR,
    GRID,
}
