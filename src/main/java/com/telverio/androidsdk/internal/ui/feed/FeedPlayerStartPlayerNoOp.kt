/*
 * Private callable that does nothing when invoked and returns Unit.
 */
package com.telverio.androidsdk.internal.ui.feed

private object FeedPlayerStartPlayerNoOp : () -> Unit {
    override fun invoke() = Unit
}
