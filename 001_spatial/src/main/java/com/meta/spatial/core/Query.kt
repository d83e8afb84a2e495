package com.meta.spatial.core

/**
 * Each node links to the node it was built on. The root has no prev_ and holds only the query type
 * in query_[0]; every node above it holds component ids or DSL code.
 */
class Query
private constructor(var prev_: Query?, var query_: IntArray) {

  private fun computeDSL(
      dm: DataModel,
      fullList: IntArray,
      sortList: IntArray?,
      filterList: IntArray?,
      filterIntList: IntArray?,
      filterLongList: LongArray?,
      filterFloatList: FloatArray?,
      filterStringList: Array<String>?
  ): Sequence<Entity> {
    // The data model needs at least one component or opcode. For example, query(intArrayOf())
    // fails here.
    if (fullList.isEmpty()) {
      throw IllegalArgumentException("One or more components must be specified")
    }
    // A null result from the data model is treated as no matches.
    val ls =
        dm.queryDSL(
                fullList,
                sortList,
                filterList,
                filterIntList,
                filterLongList,
                filterFloatList,
                filterStringList)
            ?: return emptySequence()
    // The query has already run; Entity wrappers are created lazily as the sequence is consumed.
    return ls.asSequence().map { Entity(dm, it) }
  }

  // This replaces any earlier sort on this node. Only the builders of the node eval() or build()
  // is called on are used.
  fun sort(initializer: SortBuilder.() -> Unit): Query {
    sortBuilder = SortBuilder().apply(initializer)
    return this
  }

  fun filter(initializer: FilterBuilder.() -> Unit): Query {
    filterBuilder = FilterBuilder().apply(initializer)
    return this
  }

  fun eval(): Sequence<Entity> {
    val dm = requireNotNull(EntityContext.getDataModel())
    return this.eval(dm)
  }

  fun eval(dm: DataModel): Sequence<Entity> {
    var cur: Query? = this
    var fullList: IntArray? = null
    var sortList: IntArray? = null
    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    // Builders on earlier nodes in the chain are ignored.
    sortBuilder?.let { sortList = it.build() }
    filterBuilder?.let {
      // An empty filter program is passed as null rather than as an empty array.
      it.build().let { list -> if (list.isNotEmpty()) filterList = list }
      filterIntList = it.getIntArray()
      filterLongList = it.getLongArray()
      filterFloatList = it.getFloatArray()
      filterStringList = it.getStringArray()
    }

    // The walk starts at this node, so later nodes come first. For example, query(c).with(5) gives
    // fullList = has(5) + c.
    while (cur != null) {
      if (cur.prev_ == null) {
        // Reaching the root requires a node above it. Otherwise requireNotNull(fullList) throws.
        return when (QueryType.fromInt(cur.query_[0])) {
          QueryType.DSL ->
              computeDSL(
                  dm,
                  requireNotNull(fullList),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList)
        }
      }
      // Concatenate the component lists of every node above the root node
      if (fullList == null) {
        fullList = cur.query_
      } else {
        // IntArray plus allocates a new array on each step.
        fullList += cur.query_
      }
      cur = cur.prev_
    }
    // return empty sequence
    return emptyList<Entity>().asSequence()
  }

  inline fun <reified T : ComponentBase> forEach(action: (Entity, T) -> Unit) {
    // getComponent is called once per matching entity.
    eval().forEach { action(it, it.getComponent<T>()) }
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> forEach(
      action: (Entity, A, B) -> Unit
  ) {
    eval().forEach { action(it, it.getComponent<A>(), it.getComponent<B>()) }
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase>
      forEach(action: (Entity, A, B, C) -> Unit) {
    eval().forEach { action(it, it.getComponent<A>(), it.getComponent<B>(), it.getComponent<C>()) }
  }

  inline fun <reified T : ComponentBase, R> map(crossinline transform: (Entity, T) -> R): List<R> {
    // The whole result is collected eagerly into a list.
    return eval().map { transform(it, it.getComponent<T>()) }.toList()
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase, R> map(
      crossinline transform: (Entity, A, B) -> R
  ): List<R> {
    return eval().map { transform(it, it.getComponent<A>(), it.getComponent<B>()) }.toList()
  }

  inline fun <reified T : ComponentBase> first(): Pair<Entity, T>? {
    // Only the first matching entity is read.
    return eval().firstOrNull()?.let { Pair(it, it.getComponent<T>()) }
  }

  inline fun <reified A : ComponentBase, reified B : ComponentBase> first_2(): Triple<Entity, A, B>? {
    return eval().firstOrNull()?.let { Triple(it, it.getComponent<A>(), it.getComponent<B>()) }
  }

  // Every call to count, any or none runs the query again through eval().
  fun count(): Int {
    return eval().count()
  }

  fun any(): Boolean {
    return eval().any()
  }

  fun none(): Boolean {
    return eval().none()
  }

  private var sortBuilder: SortBuilder? = null
  private var filterBuilder: FilterBuilder? = null

  // The chain and builders are flattened into a BuiltQuery that can be run repeatedly with the
  // companion eval.
  fun build(): BuiltQuery {
    var cur: Query? = this
    var fullList: IntArray? = null
    var sortList: IntArray? = null
    var filterList: IntArray? = null
    var filterIntList: IntArray? = null
    var filterLongList: LongArray? = null
    var filterFloatList: FloatArray? = null
    var filterStringList: Array<String>? = null
    sortBuilder?.let { sortList = it.build() }
    filterBuilder?.let {
      it.build().let { list -> if (list.isNotEmpty()) filterList = list }
      filterIntList = it.getIntArray()
      filterLongList = it.getLongArray()
      filterFloatList = it.getFloatArray()
      filterStringList = it.getStringArray()
    }

    while (cur != null) {
      if (cur.prev_ == null) {
        return when (QueryType.fromInt(cur.query_[0])) {
          QueryType.DSL ->
              BuiltQuery(
                  requireNotNull(fullList),
                  sortList,
                  filterList,
                  filterIntList,
                  filterLongList,
                  filterFloatList,
                  filterStringList)
        }
      }
      // Concatenate the component lists of every node above the root node
      if (fullList == null) {
        fullList = cur.query_
      } else {
        fullList += cur.query_
      }
      cur = cur.prev_
    }
    throw Exception("Invalid query")
  }

  /**
   * Registers an event listener for entities matching this query.
   *
   * @param eventName the event name (property name)
   * @param listener the listener to be invoked when a changing property is in the query result
   */
  @Deprecated("Use Entity's registerEventListener instead")
  fun <T : EventArgs> registerEventListener(
      eventName: String,
      listener: (Entity, T) -> Unit
  ): QueryEventListenerManager<T> {
    return QueryEventListenerManager(this, eventName, listener)
  }

  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentType: Int): Query {
    // The new node starts with no sort or filter, so ones set on this node are not applied.
    return Query(this, has(componentType))
  }

  @Deprecated("Deprecated. Use Query's has API instead.")
  fun with(componentTypes: Array<Int>): Query {
    return Query(this, has(*componentTypes.toIntArray()))
  }

  companion object {

    /**
     * The root carries only the DSL type, and the node above it carries the code.
     */
    fun query(code: IntArray): Query {
      val q = Query(null, intArrayOf(QueryType.DSL.encoding))
      return Query(q, code)
    }

    fun eval(preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val dm = requireNotNull(EntityContext.getDataModel())
      return this.eval(dm, preBuiltQuery)
    }

    /**
     * Unlike computeDSL, this does not reject an empty fullList.
     */
    fun eval(dm: DataModel, preBuiltQuery: BuiltQuery): Sequence<Entity> {
      val ls =
          dm.queryDSL(
                  preBuiltQuery.fullList,
                  preBuiltQuery.sortList,
                  preBuiltQuery.filterList,
                  preBuiltQuery.filterIntList,
                  preBuiltQuery.filterLongList,
                  preBuiltQuery.filterFloatList,
                  preBuiltQuery.filterStringList)
              ?: return emptySequence()
      return ls.asSequence().map { Entity(dm, it) }
    }

    fun where(initializer: QueryBuilder.() -> Unit): Query {
      return query(QueryBuilder().apply(initializer).build())
    }

    /**
     * Has Components
     *
     * The entities returned must have all of the given components.
     *
     * @return An IntArray that can be passed to queryExt
     * @param componentTypes Component Ids
     */
    fun has(vararg componentTypes: Int): IntArray {
      // Layout is opcode, count, ids. For example, has(3, 7) gives [HAS, 2, 3, 7].
      val query = intArrayOf(QueryOpcode.HAS.encoding, componentTypes.size) + componentTypes
      return query
    }

    /**
     * Changed components
     *
     * Encodes a CHANGED opcode followed by the number of components and the component ids.
     *
     * @return An IntArray that can be passed to queryExt
     * @param componentTypes Component Ids
     */
    fun changed(vararg componentTypes: Int): IntArray {
      return intArrayOf(QueryOpcode.CHANGED.encoding, componentTypes.size) + componentTypes
    }

    /**
     * Changed Since a specific generation
     *
     * Encodes a CHANGED_SINCE opcode followed by the number of components and the component ids.
     *
     * @return An IntArray that can be passed to queryExt
     * @param componentTypes Component Ids
     */
    fun changedSince(vararg componentTypes: Int): IntArray {
      return intArrayOf(QueryOpcode.CHANGED_SINCE.encoding, componentTypes.size) + componentTypes
    }

    /**
     * Obtain All Children of provided entities
     *
     * Encodes a CHILDREN_OF opcode followed by the number of components and the component ids.
     *
     * @return An IntArray that can be passed to queryExt
     * @param componentTypes Component Ids
     */
    fun childrenOf(vararg componentTypes: Int): IntArray {
      return intArrayOf(QueryOpcode.CHILDREN_OF.encoding, componentTypes.size) + componentTypes
    }

    /** Encodes a HAS_CHANGED_SINCE opcode followed by the number of arguments and the arguments. */
    fun hasChangedSince(vararg args: Int): IntArray {
      return intArrayOf(
          QueryOpcode.HAS_CHANGED_SINCE.encoding, args.size, *(args.toTypedArray()).toIntArray())
    }

    /** Or If any one of the substrings satisfies the query */
    fun or(vararg items: IntArray): IntArray {
      // The count is the number of sub-arrays, not ints. Items are joined without separators, so
      // each must carry its own length. For example, or(has(1), has(2, 3)) gives [OR, 2, HAS, 1,
      // 1, HAS, 2, 2, 3].
      return intArrayOf(
          // opcode
          QueryOpcode.OR.encoding,
          // number of substrings
          items.size) +
          items.fold(intArrayOf()) { acc, element -> acc + element }
    }

    /** And If all of the substrings satisfies the query */
    fun and(vararg items: IntArray): IntArray {
      return intArrayOf(
          // opcode
          QueryOpcode.AND.encoding,
          // number of substrings
          items.size) +
          items.fold(intArrayOf()) { acc, element -> acc + element }
    }
  }
}
