package com.telverio.androidsdk.internal.ui

import com.telverio.androidsdk.internal.ui.verticalplayer.resume.FlowContentGroup

/**
 * Read-state predicate for a [FlowContentGroup], used by
 * [JOINStoriesViewModel.triggerItems]. Asks the view model's flow resume
 * store whether the group has been read each time it is invoked.
 */
internal class TriggerItemsFlowRead(
    private val viewModel: JOINStoriesViewModel,
    private val group: FlowContentGroup,
) : () -> Boolean {
    /**
     * Not cached: each call reads the store, so a group marked read later reports true on the next
     * call.
     */
    override fun invoke(): Boolean = viewModel.flowResumeStore.isRead(group)
}
