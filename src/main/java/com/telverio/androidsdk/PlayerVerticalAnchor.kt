/*
 * Vertical anchoring choices for the player; PlayerConfiguration defaults to CENTER.
 */
package com.telverio.androidsdk

enum class PlayerVerticalAnchor {
    TOP,
    BOTTOM,
    CENTER,
}
