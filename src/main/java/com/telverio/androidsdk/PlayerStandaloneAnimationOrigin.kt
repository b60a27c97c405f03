/*
 * Six positions a standalone player animation may start from; PlayerConfiguration defaults to
 * BOTTOM.
 */
package com.telverio.androidsdk

enum class PlayerStandaloneAnimationOrigin {
    TOP_LEFT,
    BOTTOM_LEFT,
    BOTTOM,
    BOTTOM_RIGHT,
    TOP,
    TOP_RIGHT,
}
