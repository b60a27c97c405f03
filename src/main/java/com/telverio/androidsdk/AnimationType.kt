/*
 * Lists the animation styles a configuration can request: none or pulse.
 */
package com.telverio.androidsdk

enum class AnimationType {
    NONE,
    PULSE
}
