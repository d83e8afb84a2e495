package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A cached query that automatically tracks entity changes and maintains an up-to-date set of matching entities.
 * When entities match the query and get added, or change to match the query and get removed, these changes are
 * kept track of and accessible when the [get] method is called to easily allow data queries over a set of entities.
 *
 * @property builtQuery A query used to find entities when doing a full update.
 * @property trackedComponentIds An array of component IDs that are being tracked
 * by this query.
 * @property dm The DataModel being used to query for data on the CachedQuery.
 * @property filterData Optional data for a static filter applied to the queried entities. Dynamic filter data is not
 * supported.
 */
@SpatialSDKExperimentalAPI
class CachedQuery
private constructor(
    private val builtQuery: BuiltQuery,
    private val trackedComponentIds: IntArray,
    dm: DataModel,
    private val filterData: CachedQueryFilterData?,
) {
    // The DataModel is held weakly, so this query does not keep it alive. Once it is collected,
    // get() returns the last cached list unchanged.
    private val dmRef = WeakReference(dm)
    private var cachedEntities: List<Entity> = emptyList()
    private val entityIdSet: MutableSet<Long> = mutableSetOf()
    private var lastVersion: ULong = 0UL
    private var initialized = false

    private var pendingDeletions: MutableSet<Long> = mutableSetOf()
    private var onAddCallback: ((Entity) -> Boolean)? = null
    private var onUpdateCallback: ((Entity) -> Boolean)? = null
    private var onDeleteCallback: ((Entity) -> Unit)? = null
    private var deleteListenerHolder: DeleteListenerHolder? = null

    private var filterHandle = 0L

    init {
        // The listener only queues ids that are currently cached. onDelete runs later, inside
        // get(), on the thread that calls get().
        deleteListenerHolder = dm.registerDeleteListener { entityId ->
            if (entityId in entityIdSet) {
                pendingDeletions.add(entityId)
            }
        }

        // A handle is created only when a filter list exists. Otherwise it stays 0, and 0 is what
        // the change query receives for "no filter".
        if (filterData?.filterList != null) {
            filterHandle =
                dm.createFilterHandle(
                    filterData.filterList,
                    filterData.filterIntList,
                    filterData.filterLongList,
                    filterData.filterFloatList,
                    filterData.filterStringList,
                )
        }
    }

    /**
     * Disposes this cached query and releases its resources.
     * Call this method when you no longer need the cached query to prevent resource leaks.
     */
    public fun dispose() {
        dmRef.get()?.let { dm ->
            deleteListenerHolder?.let { holder -> dm.removeDeleteListener(holder) }
        }
        deleteListenerHolder = null
        // Resetting to 0 makes a second dispose() a no-op instead of destroying the same handle
        // twice.
        if (filterHandle != 0L) {
            DataModel.destroyFilterHandle(filterHandle)
            filterHandle = 0L
        }
    }

    /**
     * Sets a callback invoked when an entity starts matching this query.
     *
     * @param callback A function taking the newly matching [Entity] and returning `true` to include it
     *   in the cached results, or `false` to exclude it. Returns the [CachedQuery] for chaining.
     */
    public fun onAdd(callback: (Entity) -> Boolean): CachedQuery {
        onAddCallback = callback
        return this
    }

    /**
     * Sets a callback invoked when a component tracked by this query is updated on an entity that is
     * already in the cached results.
     *
     * @param callback A function taking the updated [Entity]. Return `true` to keep the entity in the
     *   cached results, or `false` to remove it.
     * @return The [CachedQuery] for chaining.
     */
    public fun onUpdate(callback: (Entity) -> Boolean): CachedQuery {
        onUpdateCallback = callback
        return this
    }

    /**
     * Sets a callback invoked when an entity is removed from the cached results.
     *
     * @param callback A function taking the removed [Entity].
     * @return The [CachedQuery] for chaining.
     */
    public fun onDelete(callback: (Entity) -> Unit): CachedQuery {
        onDeleteCallback = callback
        return this
    }

    /** The current set of cached entities that match the query. Automatically updates too. */
    public fun get(): List<Entity> {
        val dm = dmRef.get() ?: return cachedEntities

        // Runs on the first call and after invalidate(). The version is read after the full query,
        // so only changes made after it count as new.
        if (!initialized) {
            fullQuery(dm)
            lastVersion = dm.getLastUpdateVersion()
            initialized = true
            return cachedEntities
        }

        // Deletions are applied before the incremental update, so an id that was deleted is no
        // longer in the set. This means a later removal entry for it cannot fire onDelete a second
        // time.
        var modified = handleDeletions(dm)

        val currentVersion = dm.getLastUpdateVersion()
        if (currentVersion != lastVersion) {
            // The incremental update is on the left of || so it always runs. If modified came
            // first, short-circuiting would skip it whenever deletions were found.
            modified = incrementalUpdate(dm) || modified
            lastVersion = currentVersion
        }

        if (modified) {
            rebuildList(dm)
        }
        return cachedEntities
    }

    private fun handleDeletions(dm: DataModel): Boolean {
        if (pendingDeletions.isEmpty()) return false

        var modified = false
        for (entityId in pendingDeletions) {
            if (entityIdSet.remove(entityId)) {
                onDeleteCallback?.invoke(Entity(dm, entityId))
                modified = true
            }
        }
        pendingDeletions.clear()
        return modified
    }

    /** Check if the cached query has no matching entities. */
    public val isEmpty: Boolean
        get() = get().isEmpty()

    /** Get the number of matching entities. */
    public fun count(): Int = get().size

    /** Check if an entity is in the cached query. */
    public operator fun contains(entity: Entity): Boolean {
        get()
        // The preceding get() brings entityIdSet up to date before the lookup.
        return entityIdSet.contains(entity.id)
    }

    /** Invalidate the cache and force a full re-query on the next [get] call. */
    public fun invalidate() {
        // The set is not cleared here. The next fullQuery reports the old entries through onDelete
        // before it re-queries.
        initialized = false
    }

    // Full re-query
    private fun fullQuery(dm: DataModel) {
        // Remove prior entities and run onDeleteCallback on each (if set)
        val entitiesToRemove = entityIdSet.toList()
        // Every previously cached entity gets onDelete, even one that still matches. Entities that
        // still match then get onAdd again below.
        for (entityId in entitiesToRemove) {
            val entity = Entity(dm, entityId)
            onDeleteCallback?.invoke(entity)
        }
        entityIdSet.clear()

        val results = Query.eval(dm, builtQuery)
        for (entity in results) {
            // With no onAdd callback, every result is included.
            val shouldInclude = onAddCallback?.invoke(entity) ?: true
            if (shouldInclude) {
                entityIdSet.add(entity.id)
            }
        }
        rebuildList(dm)
    }

    // Incremental update using native changed entities query
    private fun incrementalUpdate(dm: DataModel): Boolean {
        var modified = false
        val entitiesToRemove = mutableListOf<Long>()
        val entitiesToAdd = mutableListOf<Long>()

        val changeResult =
            if (trackedComponentIds.isNotEmpty()) {
                // With no tracked component ids there is no incremental path, so changes are only
                // picked up by a full query after invalidate().
                dm.getChangedEntitiesSinceWithFilterAndRemoval(lastVersion, trackedComponentIds, filterHandle)
            } else {
                null
            }

        if (changeResult == null || changeResult.isEmpty()) {
            return false
        }

        // changeResult holds a count N at index 0, then N ids that now match, then ids that no
        // longer match. Example: [2, 7, 9, 4] means 7 and 9 match and 4 dropped out. With N = 0
        // the first loop is empty.
        val matchingEntitiesCount = changeResult[0].toInt()
        for (i in 1..matchingEntitiesCount) {
            val entityId = changeResult[i]
            val entity = Entity(dm, entityId)
            val wasInSet = entityIdSet.contains(entityId)

            if (!wasInSet) {
                // Entity wasn't in the set before
                val shouldInclude = onAddCallback?.invoke(entity) ?: true
                if (shouldInclude) {
                    entitiesToAdd.add(entityId)
                    modified = true
                }
            } else {
                // Entity was already in the set, call onUpdate
                val shouldKeep = onUpdateCallback?.invoke(entity) ?: true
                if (!shouldKeep) {
                    entitiesToRemove.add(entityId)
                    onDeleteCallback?.invoke(entity)
                    modified = true
                }
            }
        }

        // Process entities that no longer match the query (removed components)
        for (i in matchingEntitiesCount + 1 until changeResult.size) {
            val entityId = changeResult[i]
            if (entityIdSet.contains(entityId)) {
                val entity = Entity(dm, entityId)
                // Always call onDelete for entities that no longer match
                entitiesToRemove.add(entityId)
                onDeleteCallback?.invoke(entity)
                modified = true
            }
        }

        // Set changes are deferred until the whole result has been scanned, so every contains
        // check above sees the set as it was before this update.
        for (entityId in entitiesToRemove) {
            entityIdSet.remove(entityId)
        }

        for (entityId in entitiesToAdd) {
            entityIdSet.add(entityId)
        }

        return modified
    }

    private fun rebuildList(dm: DataModel) {
        // List order follows the set's iteration order, which for mutableSetOf is insertion order.
        cachedEntities = entityIdSet.map { entityId -> Entity(dm, entityId) }
    }

    /** Companion object for creating CachedQuery instances. */
    public companion object {
        /**
         * Create a cached query using an initializer function.
         *
         * Example:
         * ```
         * val query = CachedQuery.create(dm) {
         *     where { has(MeshComponent.attrId, TransformComponent.attrId) }
         * }
         * ```
         */
        public fun create(
            dm: DataModel = EntityContext.getDataModel()!!,
            initializer: CachedQueryBuilder.() -> FilteredCachedQueryNode,
        ): CachedQuery {
            val builder = CachedQueryBuilder()
            val filteredNode = builder.initializer()

            val componentIds = mutableListOf<Int>()
            // Ids repeat when the same component appears in more than one Has node. They are
            // passed on as they are.
            collectComponentIds(filteredNode.queryNode, componentIds)

            val builtQuery = buildQueryFromNode(filteredNode.queryNode, filteredNode.filterData)

            return CachedQuery(builtQuery, componentIds.toIntArray(), dm, filteredNode.filterData)
        }

        /**
         * Walk the node tree and collect all component IDs,
         * Used for [trackedComponentIds] for performance.
         */
        private fun collectComponentIds(node: CachedQueryNode, ids: MutableList<Int>) {
            when (node) {
                is CachedQueryNode.Has -> ids.addAll(node.componentIds.toList())
                is CachedQueryNode.And -> {
                    collectComponentIds(node.left, ids)
                    collectComponentIds(node.right, ids)
                }
                is CachedQueryNode.Or -> {
                    collectComponentIds(node.left, ids)
                    collectComponentIds(node.right, ids)
                }
            }
        }

        /** Convert a cached query node tree to a BuiltQuery. */
        private fun buildQueryFromNode(
            node: CachedQueryNode,
            filterData: CachedQueryFilterData?,
        ): BuiltQuery {
            val query = Query.where { convert(this, node) }
            val builtQuery = query.build()
            // The filter lists go into the query used for full queries. Incremental updates use
            // filterHandle instead.
            return BuiltQuery(
                builtQuery.fullList,
                builtQuery.sortList,
                filterData?.filterList,
                filterData?.filterIntList,
                filterData?.filterLongList,
                filterData?.filterFloatList,
                filterData?.filterStringList,
            )
        }

        private fun convert(whereBuilder: QueryBuilder, n: CachedQueryNode): QueryNode =
            when (n) {
                is CachedQueryNode.Has -> whereBuilder.has(*n.componentIds)
                is CachedQueryNode.And ->
                    convert(whereBuilder, n.left) and convert(whereBuilder, n.right)
                is CachedQueryNode.Or -> convert(whereBuilder, n.left) or convert(whereBuilder, n.right)
            }
    }
}
