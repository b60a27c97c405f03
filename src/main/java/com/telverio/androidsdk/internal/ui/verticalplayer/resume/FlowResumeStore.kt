/*
 * Groups stories that share a flow ID into resume groups and remembers, per group, where playback
 * stopped and whether the flow was read. `buildResumeGroups` produces the groups.
 * `FlowResumeStore` keeps checkpoints in a cache bounded by least-recent access, plus per-widget
 * catalogs that decide which checkpoints stay alive. When given a DataStore, one coroutine first
 * restores saved rows, retrying until it succeeds, then becomes the writer: changes collect in
 * `pending`, and a conflated channel wakes it to flush them in batches. Catalog updates that
 * arrive before restore finishes are staged and merged once restore completes, and all shared
 * state is guarded by the instance lock.
 */
package com.telverio.androidsdk.internal.ui.verticalplayer.resume

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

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
    // `enableRead` is nullable, so only an explicit true continues and null behaves like false.
    if (enableRead != true) return emptyList()
    val tid = teamId?.takeIf { it.isNotBlank() } ?: return emptyList()
    // Example: A and B in f1, C without a flow, D in f2 with f2 listed as one-per-story, and only
    // A visible. C and D are dropped, and f1 fails because B is hidden, so the result is empty.
    return items
        .filter { !it.flowId.isNullOrBlank() && !(onePerStoryFlowIds ?: emptyList()).contains(it.flowId) }
        .groupBy { requireNotNull(it.flowId) }
        // Fails safe: a flow is offered for resume only when every one of its members is visible;
        // a partial flow yields no group at all.
        .filterValues { flow -> flow.all { it.id in visibleStoryIds } }
        .map { (flowId, flow) -> FlowContentGroup(teamId = tid, flowId = flowId, items = flow) }
}

/**
 * Keeps Flow resume checkpoints in a bounded in-memory cache and, when given a DataStore, persists
 * them together with the Flow catalog of each widget.
 */
internal class FlowResumeStore private constructor(
    private val dataStore: DataStore<Preferences>?,
    persistenceScope: CoroutineScope?,
) {
    /**
     * Without a DataStore nothing is persisted: `ready` completes at once and `historyRestored`
     * starts true.
     */
    constructor() : this(dataStore = null, persistenceScope = null)

    /**
     * Bumped when a read flag changes, when checkpoints are evicted or orphaned, and when restore
     * loads rows, so observers can query `isRead` again.
     */
    private val _readRevision = MutableStateFlow(0L)
    val readRevision = _readRevision.asStateFlow()
    /**
     * Completed after the first restore attempt whether or not it succeeded, so awaiting it does
     * not guarantee restored history.
     */
    private val ready = CompletableDeferred<Unit>()
    private val cache = mutableMapOf<String, FlowCheckpoint>()
    /**
     * A monotonic counter whose values stamp `lastAccess`; the lowest stamps are evicted first.
     */
    private var accessSequence = 0L
    /**
     * Keyed by full DataStore key name, so a newer write for the same key replaces an unsent older
     * one. An empty `ResumeWrite` encodes to null and deletes the key.
     */
    private val pending = mutableMapOf<String, ResumeWrite>()
    private val widgetFlows = mutableMapOf<String, Set<String>>()
    private val pendingCatalogs = mutableMapOf<String, Set<String>>()
    private val observedDuringRestore = mutableSetOf<String>()
    /**
     * Holds flows whose checkpoints were orphaned; `save` ignores them until a catalog lists them
     * again.
     */
    private val retiredKeys = mutableSetOf<String>()
    private var historyRestored = dataStore == null
    /**
     * Conflated, so many sends collapse into one wake-up, and the writer then drains `pending`
     * until it is empty.
     */
    private val writeRequests = Channel<Unit>(Channel.CONFLATED)

    init {
        if (dataStore == null) {
            ready.complete(Unit)
        } else {
            requireNotNull(persistenceScope).launch {
                // Failed restores retry after 1, 2, 4, 8 and 16 seconds, then every 30 seconds.
                var retryDelay = 1.seconds
                var restored = false
                while (isActive && !restored) {
                    try {
                        val persisted = mutableMapOf<String, FlowCheckpoint>()
                        val persistedWidgets = mutableMapOf<String, Set<String>>()
                        // Reads one snapshot, skipping non-string values and rows that fail to
                        // decode. Checkpoint names lose their prefix, while widget names keep it
                        // because `widgetFlows` is keyed by the prefixed name.
                        dataStore.data.first().asMap().forEach { (key, rawValue) ->
                            val encoded = rawValue as? String ?: return@forEach
                            if (key.name.startsWith(CHECKPOINT_PREFIX)) {
                                runCatching { Json.decodeFromString<FlowCheckpoint>(encoded) }.getOrNull()
                                    ?.let { persisted[key.name.removePrefix(CHECKPOINT_PREFIX)] = it }
                            } else if (key.name.startsWith(WIDGET_PREFIX)) {
                                runCatching { Json.decodeFromString<Set<String>>(encoded) }.getOrNull()
                                    ?.let { persistedWidgets[key.name] = it }
                            }
                        }
                        synchronized(this@FlowResumeStore) {
                            // Rank checkpoints touched in memory after disk rows; offset them by the
                            // persisted maximum so restoration cannot reverse live recency order.
                            val persistedMax = persisted.values.maxOfOrNull { it.lastAccess } ?: 0L
                            // Example: the largest persisted stamp is 40 and an in-memory entry
                            // has 3, so it becomes 43 and is queued for rewriting.
                            cache.toMap().forEach { (key, checkpoint) ->
                                val updated = checkpoint.copy(lastAccess = persistedMax + checkpoint.lastAccess)
                                cache[key] = updated
                                pending[CHECKPOINT_PREFIX + key] = ResumeWrite(checkpoint = updated)
                            }
                            accessSequence += persistedMax
                            // A disk row is adopted only if memory has no entry and no pending
                            // deletion for that key; `ResumeWrite()` marks a deletion. Entries
                            // evicted or orphaned during restore therefore stay gone.
                            persisted.forEach { (key, checkpoint) ->
                                if (pending[CHECKPOINT_PREFIX + key] != ResumeWrite()) cache.getOrPut(key) { checkpoint }
                            }
                            widgetFlows.putAll(persistedWidgets)
                            historyRestored = true
                            // Every flow known from disk or staged during restore becomes an
                            // orphan candidate, and it survives only if some catalog still lists
                            // it after the staged catalogs replace the persisted ones.
                            val existing = widgetFlows.values.flatten().toSet() + observedDuringRestore
                            pendingCatalogs.forEach { (widgetKey, flowIds) ->
                                replaceWidgetFlows(widgetKey, flowIds)
                            }
                            removeOrphans(existing)
                            pendingCatalogs.clear()
                            observedDuringRestore.clear()
                            enforceCapacity()
                            // Rewrites every catalog so that stored catalogs list only flows that
                            // still have a cached checkpoint.
                            widgetFlows.keys.forEach(::queueCatalog)
                            if (persisted.isNotEmpty()) _readRevision.value += 1
                            restored = true
                        }
                    } catch (error: Exception) {
                        // Other failures leave `restored` false, so the loop backs off and reads
                        // again.
                        if (error is CancellationException) throw error
                    } finally {
                        // Only the first completion has an effect, and later calls do nothing.
                        ready.complete(Unit)
                    }
                    if (!restored) {
                        delay(retryDelay)
                        retryDelay = (retryDelay * 2).coerceAtMost(30.seconds)
                    }
                }
                retryDelay = 1.seconds
                // After restore, the same coroutine serves write requests until the scope is
                // cancelled.
                writeRequests.receiveAsFlow().collect {
                    while (isActive) {
                        val batch = synchronized(this@FlowResumeStore) {
                            // Snapshots and clears under the lock, so writes made during `edit`
                            // land in a fresh map for the next pass.
                            pending.toMap().also { pending.clear() }
                        }
                        if (batch.isEmpty()) break
                        try {
                            val encoded = batch.mapValues { (_, write) -> write.encode() }
                            dataStore.edit { preferences ->
                                encoded.forEach { (identifier, content) ->
                                    val key = stringPreferencesKey(identifier)
                                    if (content == null) preferences.remove(key) else preferences[key] = content
                                }
                            }
                        } catch (error: Exception) {
                            if (error is CancellationException) throw error
                            // Retain newer memory-only writes while adding these attempts back.
                            synchronized(this@FlowResumeStore) { batch.forEach { pending.getOrPut(it.key) { it.value } } }
                            delay(retryDelay)
                            retryDelay = (retryDelay * 2).coerceAtMost(30.seconds)
                            continue
                        }
                        retryDelay = 1.seconds
                    }
                }
            }
        }
    }

    /**
     * Keys are JSON arrays of team and ID, so equal widget or flow IDs from different teams never
     * collide. Blank flow IDs are dropped.
     */
    @Synchronized
    fun updateWidgetFlows(widgetKey: String, teamId: String, flowIds: Set<String>) {
        val scopedWidget = "$WIDGET_PREFIX${Json.encodeToString(listOf(teamId, widgetKey))}"
        val scopedFlows = flowIds.filter(String::isNotBlank)
            .mapTo(mutableSetOf()) { Json.encodeToString(listOf(teamId, it)) }
        // After restore, flows that left this widget and are listed by no other widget lose their
        // checkpoints. Before restore, the last call per widget is staged.
        if (historyRestored) {
            val previous = widgetFlows[scopedWidget].orEmpty()
            replaceWidgetFlows(scopedWidget, scopedFlows)
            removeOrphans(previous - scopedFlows)
        } else {
            pendingCatalogs[scopedWidget] = scopedFlows
            observedDuringRestore += scopedFlows
        }
    }

    private fun replaceWidgetFlows(widgetKey: String, flowIds: Set<String>) {
        val previous = widgetFlows[widgetKey].orEmpty()
        // An empty set removes the widget, listed flows are un-retired, and the catalog is queued
        // only when it changed.
        if (flowIds.isEmpty()) widgetFlows.remove(widgetKey) else widgetFlows[widgetKey] = flowIds
        retiredKeys.removeAll(flowIds)
        if (previous != flowIds) queueCatalog(widgetKey)
    }

    private fun queueCatalog(widgetKey: String) {
        if (dataStore == null) return
        // Only Flows that still have a cached checkpoint are written to the catalog.
        val flowIds = widgetFlows[widgetKey].orEmpty().filterTo(mutableSetOf(), cache::containsKey)
        // If no listed flow has a checkpoint, `flowKeys` is null, so the write deletes the stored
        // catalog.
        pending[widgetKey] = ResumeWrite(flowKeys = flowIds.takeIf(Set<String>::isNotEmpty))
        writeRequests.trySend(Unit)
    }

    private fun removeOrphans(candidates: Set<String>) {
        // A candidate is orphaned only when no widget lists it; it is then evicted from the cache,
        // retired, and deleted on disk.
        val orphaned = candidates.filter { key -> widgetFlows.values.none { key in it } }
        orphaned.forEach {
            cache.remove(it)
            retiredKeys += it
            if (dataStore != null) pending[CHECKPOINT_PREFIX + it] = ResumeWrite()
        }
        if (orphaned.isNotEmpty()) {
            _readRevision.value += 1
            if (dataStore != null) writeRequests.trySend(Unit)
        }
    }

    suspend fun awaitReady() = ready.await()

    /**
     * A checkpoint counts only while its stored item snapshot equals the group's current
     * `checkpointItems`; a mismatch hides it without deleting it.
     */
    private fun checkpoint(group: FlowContentGroup): FlowCheckpoint? =
        cache[group.key]?.takeIf { it.items == group.checkpointItems }

    @Synchronized
    fun target(group: FlowContentGroup): FlowResumeTarget? {
        val checkpoint = checkpoint(group) ?: return null
        val item = group.items.find { it.contentId == checkpoint.storyId } ?: return null
        touch(group.key)
        // The position rewinds 5 seconds and is clamped at 0: 12000 gives 7000, 3000 gives 0, and
        // a restart gives 0.
        return FlowResumeTarget(item.id, if (checkpoint.restart) 0L else (checkpoint.positionMs - 5_000).coerceAtLeast(0L))
    }

    @Synchronized
    fun isRead(group: FlowContentGroup): Boolean = checkpoint(group)?.isRead == true

    @Synchronized
    fun record(group: FlowContentGroup, storyId: String, positionMs: Long, durationMs: Long) {
        // Ignores a non-positive duration, a negative position, or a story outside the group, and
        // clamps the position to the duration.
        if (durationMs <= 0L || positionMs < 0L || group.items.none { it.id == storyId }) return
        val position = positionMs.coerceAtMost(durationMs)
        if (storyId == group.items.lastOrNull()?.id && position == durationMs) {
            finish(group)
            return
        }
        // Example: position 19000 of duration 20000 is 0.95 on the last story, which sets restart
        // and read. Once set, read stays true.
        val restart = storyId == group.items.lastOrNull()?.id && position.toDouble() / durationMs >= 0.95
        val wasRead = checkpoint(group)?.isRead == true
        save(
            group,
            FlowCheckpoint(
                items = group.checkpointItems,
                storyId = group.items.first { it.id == storyId }.contentId,
                positionMs = position,
                restart = restart,
                isRead = restart || wasRead,
            ),
            wasRead,
        )
    }

    @Synchronized
    fun finish(group: FlowContentGroup) {
        // Points the checkpoint at the first story from the start, marked read; an empty group
        // records nothing.
        val first = group.items.firstOrNull() ?: return
        val wasRead = checkpoint(group)?.isRead == true
        save(
            group,
            FlowCheckpoint(
                items = group.checkpointItems,
                storyId = first.contentId,
                positionMs = 0L,
                restart = true,
                isRead = true,
            ),
            wasRead,
        )
    }

    private fun save(group: FlowContentGroup, next: FlowCheckpoint, wasRead: Boolean) {
        // Retired flows accept no new checkpoints until a catalog lists them again.
        if (group.key in retiredKeys) return
        val previous = cache[group.key]
        // An unchanged checkpoint only refreshes its access order.
        if (previous == next.copy(lastAccess = previous?.lastAccess ?: 0L)) {
            touch(group.key)
            return
        }
        accessSequence++
        cache[group.key] = next.copy(lastAccess = accessSequence)
        queueCheckpoint(group.key, cache[group.key])
        // A flow's first checkpoint re-queues the catalogs that list it, because catalogs store
        // only flows that have checkpoints.
        if (previous == null) widgetFlows.filterValues { it.contains(group.key) }.keys.forEach(::queueCatalog)
        enforceCapacity()
        if (wasRead != next.isRead) _readRevision.value += 1
    }

    private fun touch(key: String) {
        val current = cache[key] ?: return
        // Skips the entry that is already the most recent, so repeated reads of it queue no
        // writes.
        if (current.lastAccess == accessSequence) return
        accessSequence++
        cache[key] = current.copy(lastAccess = accessSequence)
        queueCheckpoint(key, cache[key])
    }

    private fun queueCheckpoint(key: String, checkpoint: FlowCheckpoint?) {
        if (dataStore == null) return
        pending[CHECKPOINT_PREFIX + key] = ResumeWrite(checkpoint)
        writeRequests.trySend(Unit)
    }

    private fun enforceCapacity() {
        val overflow = (cache.size - MAX_CHECKPOINTS).coerceAtLeast(0)
        if (overflow == 0) return
        // Example: with 102 entries, the 2 with the lowest `lastAccess` are removed from the
        // cache, deleted on disk, and dropped from the catalogs that listed them.
        val evicted = cache.entries
            .sortedBy { it.value.lastAccess }
            .take(overflow)
            .mapTo(mutableSetOf()) { it.key }
        evicted.forEach {
            cache.remove(it)
            queueCheckpoint(it, null)
        }
        widgetFlows.filterValues { flowIds -> flowIds.any(evicted::contains) }.keys.forEach(::queueCatalog)
        _readRevision.value += 1
    }

    companion object {
        private const val MAX_CHECKPOINTS = 100
        private const val CHECKPOINT_PREFIX = "join_flow_resume_checkpoint:"
        private const val WIDGET_PREFIX = "join_flow_resume_widget:"

        /**
         * Builds a persisting store whose restore and write coroutine run in the given scope.
         */
        fun persistent(dataStore: DataStore<Preferences>, scope: CoroutineScope): FlowResumeStore =
            FlowResumeStore(dataStore, scope)
    }
}
