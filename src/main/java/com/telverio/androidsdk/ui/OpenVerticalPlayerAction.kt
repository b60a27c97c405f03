/*
 * A no-argument action whose invoke runs no code and returns immediately.
 */
package com.telverio.androidsdk.ui

internal object OpenVerticalPlayerAction : () -> Unit {
    override fun invoke() {
    }
}
