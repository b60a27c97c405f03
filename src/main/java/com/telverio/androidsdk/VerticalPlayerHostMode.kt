/*
 * Each host mode carries two flags: only EMBEDDED enables both obstruction detection and the title
 * top inset, while STANDALONE and TRIGGER disable both.
 */
package com.telverio.androidsdk

enum class VerticalPlayerHostMode(
    val detectsHostObstructions: Boolean,
    val appliesTitleTopInset: Boolean
) {
    EMBEDDED(detectsHostObstructions = true, appliesTitleTopInset = true),
    STANDALONE(detectsHostObstructions = false, appliesTitleTopInset = false),
    TRIGGER(detectsHostObstructions = false, appliesTitleTopInset = false)
}
