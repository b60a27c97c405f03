/*
 * Each read returns a new lambda that takes a tracking event and two optional strings and does
 * nothing.
 */
package com.telverio.androidsdk.internal.ui.feed.content

import com.telverio.androidsdk.internal.data.model.JOINTrackingEvent

internal val ContentPlayer.sendFeedEvent
    get(): (JOINTrackingEvent, String?, String?) -> Unit {
        // Feed events are ignored.
        return { _, _, _ ->

        }
    }
