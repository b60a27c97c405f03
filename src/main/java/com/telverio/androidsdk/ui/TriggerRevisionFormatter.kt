/*
 * Builds a revision key from id, last publish date and flow id joined by colons; a null flow id
 * leaves the key ending in a colon.
 */
package com.telverio.androidsdk.ui

import com.telverio.androidsdk.internal.ui.trigger.model.TriggerValue

internal object TriggerRevisionFormatter : (TriggerValue) -> CharSequence {
    override fun invoke(story: TriggerValue): CharSequence {
        return "${story.id}:${story.lastPublishDate}:${story.flowId.orEmpty()}"
    }
}
