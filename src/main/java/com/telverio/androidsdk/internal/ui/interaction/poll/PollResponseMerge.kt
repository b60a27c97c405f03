/*
 * Builds poll option lists that show the user's chosen option. It can mark one index as selected,
 * add an optimistic vote, pad a list into dense 0-based index order, and merge server counts with
 * a locally counted vote. withOptimisticVote builds on withSelectedOption, and mergeWithLocalVote
 * builds on normalizedByIndex.
 */
package com.telverio.androidsdk.internal.ui.interaction.poll

import com.telverio.androidsdk.internal.data.model.OptionResponse

internal fun List<OptionResponse>.withSelectedOption(
    selectedIndex: Int?,
    fallbackOptionCount: Int = size
): List<OptionResponse> {
    if (selectedIndex == null || selectedIndex < 0) {
        return map { it.copy() }
    }

    // An empty receiver becomes fallbackOptionCount unselected, zero-count placeholders indexed
    // from 0.
    val baseOptions = if (isEmpty()) {
        List(fallbackOptionCount) { index -> OptionResponse(index, false, 0, "") }
    } else {
        map { it.copy() }
    }
    // If no option has the selected index, every selection flag is left as it was.
    if (baseOptions.none { it.index == selectedIndex }) {
        return baseOptions
    }

    return baseOptions.map { option ->
        option.copy(selected = option.index == selectedIndex)
    }
}

internal fun List<OptionResponse>.withOptimisticVote(
    selectedIndex: Int?,
    fallbackOptionCount: Int = size
): List<OptionResponse> {
    if (selectedIndex == null || selectedIndex < 0) {
        return map { it.copy() }
    }

    // This is checked on the receiver before selection is applied, so voting again adds nothing:
    // an unselected option with count 4 becomes 5, and a second call keeps 5.
    val hadVoteAlready = any { it.index == selectedIndex && it.selected }
    val selectedOptions = withSelectedOption(selectedIndex, fallbackOptionCount)
    if (selectedOptions.none { it.index == selectedIndex } || hadVoteAlready) {
        return selectedOptions
    }

    return selectedOptions.map { option ->
        if (option.index == selectedIndex) {
            option.copy(count = option.count + 1)
        } else {
            option
        }
    }
}

internal fun List<OptionResponse>.normalizedByIndex(
    fallbackOptionCount: Int = size
): List<OptionResponse> {
    // This takes the highest non-negative index and raises it to at least fallbackOptionCount - 1.
    // For example, indices 0 and 3 with fallback 2 give 3, and the gaps at 1 and 2 get
    // placeholders.
    val maxIndex = (mapNotNull { it.index.takeIf { index -> index >= 0 } }.maxOrNull() ?: -1)
        .coerceAtLeast(fallbackOptionCount - 1)
    if (maxIndex < 0) return emptyList()

    // When indices repeat, the last element wins.
    val byIndex = associateBy { it.index }
    return (0..maxIndex).map { index ->
        byIndex[index]?.copy() ?: OptionResponse(index, false, 0, "")
    }
}

internal fun List<OptionResponse>.mergeWithLocalVote(
    localOptions: List<OptionResponse>,
    selectedIndex: Int?,
    fallbackOptionCount: Int = size
): List<OptionResponse> {
    val remote = normalizedByIndex(fallbackOptionCount)
    if (selectedIndex == null || selectedIndex < 0 || remote.none { it.index == selectedIndex }) {
        return remote
    }

    // Keep the higher of the remote and locally counted votes for the selected option
    val local = localOptions.normalizedByIndex(remote.size)
    return remote.map { option ->
        if (option.index == selectedIndex) {
            val localCount = local.firstOrNull { it.index == selectedIndex }?.count ?: 0
            option.copy(
                selected = true,
                count = maxOf(option.count, localCount)
            )
        } else {
            // Every other option is deselected, which overrides any remote selection flag.
            option.copy(selected = false)
        }
    }
}
