package com.telverio.androidsdk.internal.ui.verticalplayer.resume

/**
 * Строит flow-группы из текущего набора story:
 * группа = все story с одним flowId, и каждая из них есть во входе [visibleStoryIds].
 * Story без flowId и story из [onePerStoryFlowIds] в группы не попадают.
 *
 * Если [enableRead] не true или [teamId] пуст — возвращает пустой список.
 */
internal fun buildResumeGroups(
    teamId: String?,
    enableRead: Boolean?,
    onePerStoryFlowIds: List<String>?,
    items: List<FlowContentItem>,
    visibleStoryIds: Set<String>,
): List<FlowContentGroup> {
    // A null enableRead counts as disabled, the same as false.
    if (enableRead != true) return emptyList()
    // A blank teamId is treated like a missing one. The non-null tid is then stamped on every
    // group.
    val tid = teamId?.takeIf { it.isNotBlank() } ?: return emptyList()
    // Listed flow ids are dropped before grouping, so they never form a group even when all
    // members are visible.
    return items
        .filter { !it.flowId.isNullOrBlank() && !(onePerStoryFlowIds ?: emptyList()).contains(it.flowId) }
        .groupBy { requireNotNull(it.flowId) }
        // Fails safe: a flow is offered for resume only when every one of its members is visible;
        // a partial flow yields no group at all.
        .filterValues { flow -> flow.all { it.id in visibleStoryIds } }
        .map { (flowId, flow) -> FlowContentGroup(teamId = tid, flowId = flowId, items = flow) }
}
