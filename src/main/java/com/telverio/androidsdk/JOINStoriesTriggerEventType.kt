/*
 * Six singleton trigger event kinds; sealed, so a when over them is exhaustive without an else
 * branch.
 */
package com.telverio.androidsdk

/**
 * JOIN stories trigger event types.
 */
sealed interface JOINStoriesTriggerEventType {
    data object WidgetMounted : JOINStoriesTriggerEventType
    data object StoriesFetched : JOINStoriesTriggerEventType
    /**
     * Each visibility threshold is a separate object rather than one object with a percentage.
     */
    data object ComponentVisible50 : JOINStoriesTriggerEventType
    data object ComponentVisible75 : JOINStoriesTriggerEventType
    data object FirstClickOnWidget : JOINStoriesTriggerEventType
    data object AdditionalClickOnWidget : JOINStoriesTriggerEventType
}
