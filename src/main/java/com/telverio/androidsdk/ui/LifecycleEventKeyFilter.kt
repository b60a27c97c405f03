/*
 * Accepts only non-blank keys already present in BaseTriggerView.sentInitializedWidgetKeys.
 */
package com.telverio.androidsdk.ui

internal object LifecycleEventKeyFilter : (String) -> Boolean {
    override fun invoke(key: String): Boolean = key.isNotBlank() && key in BaseTriggerView.sentInitializedWidgetKeys
}
