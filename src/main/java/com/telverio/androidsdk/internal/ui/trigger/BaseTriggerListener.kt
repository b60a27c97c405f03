/*
 * Six callbacks covering loading, story position and views, loader stop, and player dismissal or
 * opening failure.
 */
package com.telverio.androidsdk.internal.ui.trigger

internal interface BaseTriggerListener {
    fun notifyIsLoaded()
    fun updatePosition(storyId: String)
    fun contentViewed(storyId: String, position: Int)
    fun stopLoader()
    fun onPlayerDismissCompleted()
    fun onPlayerOpeningFailed()
}
