/*
 * Two player kinds; PlayerConfiguration leaves playerType null unless a caller picks one.
 */
package com.telverio.androidsdk

enum class PlayerType {
    STORY,
    VERTICAL,
}
