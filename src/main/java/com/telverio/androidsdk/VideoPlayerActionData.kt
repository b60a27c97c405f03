/*
 * Player action data, empty only when id and title are both blank.
 */
package com.telverio.androidsdk

data class VideoPlayerActionData(
    val id: String,
    val title: String,
    val lastPublishDate: Long
) {
    fun isEmpty(): Boolean = id.isBlank() && title.isBlank()
}
