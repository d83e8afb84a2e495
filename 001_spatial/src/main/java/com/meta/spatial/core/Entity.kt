/*
 * Wraps a numeric id together with the DataModel that stores its data, and passes component and
 * map reads, writes, removals and queries to that model keyed by the id. Components go in through
 * setComponent, which asks the context's ComponentManager to check the class and then lets the
 * component write itself. They come out of a per-class pool, whose borrow(id) gives an instance
 * and a flag that read() fills from the model. Component-type lookups need EntityContext to hold a
 * ComponentManager, and the context constructors and factories need it to hold a DataModel;
 * otherwise requireNotNull throws IllegalArgumentException.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

@DoNotStrip
class Entity(public val dataModel: DataModel, public val id: Long) {

  /**
   * Captured once per Entity object, so every wrapper built for the same id, such as those made by
   * childrenOfAttrId, gets its own value; toString prints it only when it is non-null.
   */
  public val creationDebugInfo: EntityCreationDebugInfo? = EntityDebugInfo.captureDebugInfoIfEnabled()

  /**
   * The Int id is widened with toLong, so Entity(dm, 5) and Entity(dm, 5L) compare equal.
   */
  public constructor(dataModel: DataModel, id: Int) : this(dataModel, id.toLong())

  /**
   * Reads the DataModel from EntityContext when the object is constructed, and throws
   * IllegalArgumentException if none is set.
   */
  public constructor(
      id: Long
  ) : this(contextDataModel(), id)

  public constructor(id: Int) : this(contextDataModel(), id.toLong())

  /**
   * Components are written in list order through setComponent, so if one is rejected the ones
   * before it are already stored in the model.
   */
  public constructor(dataModel: DataModel, id: Long, components: List<ComponentBase>) : this(dataModel, id) {
    setComponents(components)
  }

  public constructor(
      dataModel: DataModel,
      id: Long,
      vararg components: ComponentBase,
  ) : this(dataModel, id, components.toList())

  // Returns whether the entity is local.
  public fun isLocal(): Boolean = dataModel.isLocalEntity(id)

  @SpatialSDKExperimentalAPI
  // Returns whether the entity is a global entity.
  public fun isGlobal(): Boolean = dataModel.isGlobalEntity(id)

  @SpatialSDKExperimentalAPI
  // Returns whether the entity is a non-networked entity.
  public fun isNonNetworked(): Boolean = dataModel.isNonNetworkedEntity(id)

  /**
   * The Long result comes straight from the model's keyed write for this id and is not interpreted
   * here.
   */
  public fun setComponentData(component: ComponentBase, componentID: Int): Long =
      dataModel.setKeyValueComponentData(id, component, componentID)

  public fun getComponentData(
      component: ComponentBase,
      componentID: Int,
      timeStamp: Long,
      cachable: Boolean,
  ): Long = dataModel.getKeyValueComponentData(id, component, componentID, timeStamp, cachable)

  public fun setMap(attribute: Int, value: HashMap<*, *>): Unit =
      dataModel.setKeyValueMap(id, attribute, value)

  public fun addToMap(attribute: Int, value: HashMap<*, *>): Unit =
      dataModel.addToKeyValueMap(id, attribute, value)

  /**
   * An empty list writes nothing; apply returns this same Entity so calls can be chained.
   */
  public fun setComponents(components: List<ComponentBase>): Entity = apply {
    components.forEach { setComponent(it) }
  }

  public fun setComponents(vararg components: ComponentBase): Entity =
      setComponents(components.toList())

  /**
   * The manager's check on the component's class runs first, so c.write only happens once
   * assertComponent has returned.
   */
  public fun setComponent(c: ComponentBase): Entity = apply {
    requireNotNull(EntityContext.getComponentManager()).assertComponent(c::class)
    c.write(this)
  }

  @SpatialSDKExperimentalAPI
  public inline fun <reified T : ComponentBase> markComponentChanged(): Entity = apply {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = manager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      dataModel.bumpComponentVersion(id, componentTypeID)
    } else {
      throw RuntimeException("Component ${T::class.java} does not exist for entity $id")
    }
  }

  /**
   * Throws when the component is absent, whereas tryRemoveComponent returns false instead; both
   * share removeComponentInternal for the actual removal.
   */
  public inline fun <reified T : ComponentBase> removeComponent(): Entity = apply {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = manager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      removeComponentInternal(T::class, componentTypeID, manager)
    } else {
      throw RuntimeException("Component ${T::class.java} does not exist for entity $id")
    }
  }

  public inline fun <reified T : ComponentBase> tryRemoveComponent(): Boolean {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val componentTypeID = manager.typeID(T::class)
    if (dataModel.hasKey(id, componentTypeID)) {
      removeComponentInternal(T::class, componentTypeID, manager)
      return true
    }
    return false
  }

  /**
   * PublishedApi is required because the public inline removeComponent and tryRemoveComponent call
   * it, and inlined bodies cannot reference plain internal members.
   */
  @PublishedApi
  internal fun removeComponentInternal(clazz: KClass<*>, componentTypeID: Int, componentManager: ComponentManager) {
    val comp = componentManager.getComponentInfo(clazz)
    val companion = comp.companion
    // The companion's attribute keys decide which model entries are removed along with the
    // component type key.
    val attrIds = companion?.attributeKeys()
    if (attrIds != null) {
      dataModel.removeComponent(id, componentTypeID, attrIds)
      // After the model entries go, this id is also cleared from the class's pool.
      val pool = dataModel.getOrCreatePool(clazz)
      pool.clearEnt(id)
    } else {
      // Reached when the class has no companion or its attributeKeys is null; the model is left
      // unchanged because removeComponent is never called.
      throw IllegalArgumentException("Component ${clazz.simpleName} has no companion")
    }
  }

  internal fun hasKey(attribute: Int): Boolean = dataModel.hasKey(id, attribute)

  /**
   * Rebuilds a HashMap from the flattened array, so [k1, v1, k2, v2] gives two entries; a repeated
   * key keeps the value of its last pair.
   */
  public inline fun <reified T : Any, reified V : Any> getMap(attribute: Int): HashMap<T, V> {
    val arr = dataModel.nativeGetKeyValueMap(dataModel.getDataModelId(), id, attribute)
    val ret: HashMap<T, V> = hashMapOf()
    // The native map is flattened as alternating keys and values
    for (i in 0 until arr.size step 2) {
      val key = arr[i]
      val value = arr[i + 1]
      // Because T and V are reified, the is-checks test real runtime types. For example,
      // getMap<String, Int> on Long keys throws on the first pair, and the partly built map is
      // discarded.
      if (key !is T || value !is V) {
        throw RuntimeException(
            "Your getMap types dont match component Map types. \n " +
                "Your getMap types :: <${T::class.java}, ${V::class.java}> \n " +
                "the component Map types :: <${key.javaClass.name}, ${value.javaClass.name}> "
        )
      }

      ret[key as T] = value as V
    }
    return ret
  }

  public inline fun <T, reified V> tryGetMapValue(attribute: Int, key: T): V? {
    // The key is cast to Any, so a null key fails that cast before the model is asked. Because V
    // is reified, the result cast is checked: null passes, but a value of another type throws
    // ClassCastException.
    val attributeValueAt = dataModel.getAttributeValueAt(id, attribute, key as Any)
    return attributeValueAt as V?
  }

  public inline fun <T, V> trySetMapValue(attribute: Int, key: T, value: V): Boolean {
    // The key and value are cast to Any before the call, so a null for either throws before the
    // model is reached; the Boolean is the model's own result.
    return dataModel.setKeyValueMapValueAt(id, attribute, key as Any, value as Any)
  }

  /**
   * Adapts the typed listener to the model's EventArgs signature; the cast to T is erased at
   * runtime, so no type check happens at this point.
   */
  public fun <T : EventArgs> registerEventListener(eventName: String, listener: (Entity, T) -> Unit): Entity =
      apply {
        @Suppress("UNCHECKED_CAST")
        dataModel.registerEventListener(this, eventName) { entity: Entity, eventArgs: EventArgs ->
          listener(entity, eventArgs as T)
        }
      }

  /**
   * Checks if the entity has a specific component type.
   *
   * @param T The component type to check for.
   * @return True if the entity has the specified component, false otherwise.
   */
  public inline fun <reified T : ComponentBase> hasComponent(): Boolean {
    val manager = requireNotNull(EntityContext.getComponentManager())
    val typeID = manager.typeID(T::class)
    return if (dataModel.hasKey(id, typeID)) true else false
  }

  /**
   * Borrows from the pool before testing the key; when the entity lacks T, the caller's
   * errorMessage becomes the RuntimeException text.
   */
  public inline fun <reified T : ComponentBase> requireComponent(errorMessage: String): T {
    val cm = requireNotNull(EntityContext.getComponentManager())
    val typeID = cm.typeID(T::class)
    val pool = dataModel.getOrCreatePool(T::class)
    val component = tryReadIntoComponent(pool.borrow(id), typeID)
    return component ?: throw RuntimeException(errorMessage)
  }

  /**
   * Retrieves a component of the specified type from the entity.
   *
   * @param T The component type to retrieve.
   * @param recycler Optional [ComponentRecyler] instance to recycle the component after retrieval.
   * @return The component of type [T], or throws a [RuntimeException] if it cannot be read.
   */
  public inline fun <reified T : ComponentBase> getComponent(recycler: ComponentRecyler? = null): T {
    // Unlike tryGetComponent, no hasKey check happens first, so a missing component shows up as a
    // read failure wrapped below.
    try {
      val pool = dataModel.getOrCreatePool(T::class) as ComponentPool<T>
      val component = readIntoComponent(pool.borrow(id))
      // The recycler receives the same instance that is returned, after it has been filled.
      recycler?.recycle(component)
      return component
    } catch (e: GetComponentException) {
      // Enhanced error message with attribute information
      val baseMessage = "Failed to get component ${T::class.java.name} for entity $this"
      // For an attributeId of 3 whose metadata names it pos, the message contains Attribute:
      // "pos"; without a name it falls back to Attribute ID: 3.
      val detailedMessage = if (e.attributeId != null) {
        val attributeName = getAttributeName<T>(e.attributeId)
        val attributeInfo = if (attributeName != null) {
          "Attribute: \"$attributeName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }
        "$baseMessage. Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
      } else {
        "$baseMessage: ${e.message ?: "Unknown error"}"
      }
      // This throw leaves the method; the sibling catch for Exception does not catch it again.
      throw RuntimeException(detailedMessage, e)
    } catch (e: Exception) {
      throw RuntimeException(
          "Failed to get component ${T::class.java} for entity $this",
          e,
      )
    }
  }

  /** Helper to build GetComponentException message with attribute details. */
  inline fun <reified T : ComponentBase> buildGetComponentExceptionMessage(
      e: GetComponentException
  ): String {
    val baseMessage = "Failed to get component ${T::class.java.name} for entity $this"
    val attributeKey = e.attributeId
    return if (attributeKey != null) {
      val attributeName = getAttributeName<T>(attributeKey)
      val attributeInfo =
          if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: $attributeKey"
          }
      "$baseMessage. Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]: ${e.message ?: "Unknown error"}"
    } else {
      "$baseMessage: ${e.message ?: "Unknown error"}"
    }
  }

  /** Helper to get attribute name from component companion metadata. */
  inline fun <reified T : ComponentBase> getAttributeName(attributeId: Int): String? {
    // Reads the static Companion field by reflection and looks the id up in attributeMetaData,
    // using the second part of the pair as the name. A missing field, a companion of another type
    // or any thrown exception yields null.
    return try {
      val companionField = T::class.java.getDeclaredField("Companion")
      val companionInstance = companionField.get(null)
      val companion = companionInstance as? ComponentCompanion
      companion?.attributeMetaData()?.get(attributeId)?.second
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Retrieves a component from the entity using a KClass reference. This is useful when working with
   * non-generic code or when the type is determined at runtime.
   *
   * @param klass The KClass of the component type to retrieve
   * @return The component instance
   */
  internal fun getComponentFromKClass(klass: KClass<*>): ComponentBase {
    // No hasKey check is made here; toString checks the key before calling it.
    val pool = dataModel.getOrCreatePool(klass)
    return readIntoComponent(pool.borrow(id))
  }

  /**
   * Retrieves a component from the entity, or null if the component is not found.
   *
   * @param T The component type to retrieve
   * @param recycler Optional ComponentRecyler instance to recycle the component after retrieval
   * @return The component instance of type [T], or null if the component is not found
   */
  public inline fun <reified T : ComponentBase> tryGetComponent(
      recycler: ComponentRecyler? = null
  ): T? =
      requireNotNull(EntityContext.getComponentManager())
          .typeID(T::class)
          .let { typeID ->
            dataModel
                .getOrCreatePool(T::class)
                .let { pool ->
                  tryReadIntoComponent(pool.borrow(id) as Pair<T, Boolean>, typeID)
                      ?.also { component -> recycler?.recycle(component) }
                }
          }

  /**
   * The pair's Boolean is passed to read unchanged, and the pooled instance itself is returned
   * once it is filled.
   */
  public fun <T : ComponentBase> readIntoComponent(
      cls: Pair<T, Boolean>
  ): T =
      cls.first.also { cls.first.read(this, cls.second) }

  /**
   * When the entity lacks the type key, returns null without calling read.
   */
  public fun <T : ComponentBase> tryReadIntoComponent(
      cls: Pair<T, Boolean>,
      componentTypeID: Int,
  ): T? = if (hasKey(componentTypeID)) readIntoComponent(cls) else null

  @SpatialSDKExperimentalAPI
  public fun childrenOfAttrId(typeID: Int): Sequence<Entity> =
      dataModel.childrenOfAttrId(id, typeID)?.asSequence()?.map { Entity(dataModel, it) }
          ?: emptySequence()

  // Returns whether or not an entity will be deleted
  public fun willBeDeleted(): Boolean = dataModel.willBeDeleted(id)

  // Immediately destroys the entity after clearing it from the component pools.
  public fun destroy() {
    // Pools are cleared before the model deletes the entity, both using the same id.
    dataModel.clearEntityFromPools(id)
    dataModel.deleteEntity(id)
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Entity is a final class, so this check amounts to a type test; entities from different
    // models with the same id compare unequal.
    if (javaClass != other?.javaClass) return false

    other as Entity

    return id == other.id && dataModel == other.dataModel
  }

  public override fun hashCode(): Int {
    // Hashing only the id keeps it consistent with equals; the same id in two models collides but
    // still compares unequal.
    return id.hashCode()
  }

  public override fun toString(): String {
    // Without a manager, or when the model returns no component ids, the short form Entity(id=...,
    // components=[]) is returned.
    val componentManager = EntityContext.getComponentManager() ?: return "Entity(id=$id, components=[])"
    val componentStrings = mutableListOf<String>()

    // Get all component type IDs attached to this entity
    val componentIds = dataModel.getComponentIdsForEntity(id, componentManager) ?: return "Entity(id=$id, components=[])"

    // For each component ID, read the actual component data
    for (typeId in componentIds) {
      // Each id is checked again before reading; a type id the manager cannot map to a class is
      // skipped without output.
      if (dataModel.hasKey(id, typeId)) {
        try {
          val klass = componentManager.getClassByTypeID(typeId)
          if (klass != null) {
            val component = getComponentFromKClass(klass)
            componentStrings.add(component.toString())
          }
        } catch (e: Exception) {
          // A failed read is recorded in the text rather than thrown, so one bad component does
          // not stop the others from printing.
          componentStrings.add("Component(id=$typeId, error=${e.message})")
        }
      }
    }

    return buildString {
      if (componentStrings.isEmpty()) {
        append("Entity(id=$id, components=[])")
      } else {
        // With two components the block reads Entity(id=7, components=[, then both component
        // strings on one indented line joined by a comma and newline, then ]).
        appendLine("Entity(id=$id, components=[")
        appendLine("  ${componentStrings.joinToString(",\n  ")}")
        append("])")
      }

      // Add creation debug info if available
      creationDebugInfo?.let { debugInfo ->
        appendLine()
        append("Time alive: ")
        appendLine(debugInfo.formatTimeAlive())
        debugInfo.callstack?.let { callstack ->
          append(callstack)
        }
      }

      // Add component values for debugging
      if (EntityDebugInfo.includeComponentsInToString) {
        // Adds the full component listing only when the EntityDebugInfo flag is on.
        appendLine()
        append(getComponentsDebugString())
      }
    }
  }

  /** Returns a debug string listing the entity's component values. */
  public fun getComponentsDebugString(): String {
    val componentManager =
        EntityContext.getComponentManager() ?: return "Components: (no manager)"
    // Walks every component class registered with the manager and keeps those whose type key the
    // entity has.
    val componentList = componentManager.components

    return buildString {
      appendLine("Components:")

      var hasAny = false
      componentList.forEach { (klass, info) ->
        val typeID = info.typeID
        if (dataModel.hasKey(id, typeID)) {
          // hasAny is set before reading, so a component whose read fails or returns null still
          // suppresses the (none) line.
          hasAny = true
          try {
            val pool = dataModel.getOrCreatePool(klass)
            val componentPair = pool.borrow(id)
            val component = tryReadIntoComponent(componentPair, typeID)
            if (component != null) {
              append("  - ")
              append(info.name)
              append(": ")
              appendLine(component.toString())
            }
          } catch (e: Exception) {
            append("  - ")
            append(info.name)
            append(": <error reading: ")
            append(e.message)
            appendLine(">")
          }
        }
      }

      if (!hasAny) {
        appendLine("  (none)")
      }
    }
  }

  public companion object {
    // Kept out of the delegating constructors, so they have no branch before this(...): bytecode
    // instrumenters (e.g. the host test runner) cannot rewrite such constructors.
    private fun contextDataModel(): DataModel = requireNotNull(EntityContext.getDataModel())

    /**
     * Allocates a fresh id from the given model; no components are written.
     */
    public fun create(dm: DataModel): Entity = Entity(dm, dm.allocateEntity())

    public fun create(): Entity = create(requireNotNull(EntityContext.getDataModel()))

    public fun create(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      // The id is allocated before the component is written, so if setComponent throws, that id
      // stays allocated in the model.
      return Entity(dm, dm.allocateEntity(), listOf(component))
    }

    public fun create(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateEntity(), components)
    }

    public fun create(vararg components: ComponentBase): Entity = create(components.toList())

    @SpatialSDKExperimentalAPI
    public fun createGlobal(dm: DataModel): Entity = Entity(dm, dm.allocateGlobalEntity())

    @SpatialSDKExperimentalAPI
    public fun createGlobal(): Entity =
        createGlobal(requireNotNull(EntityContext.getDataModel()))

    @SpatialSDKExperimentalAPI
    public fun createGlobal(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), listOf(component))
    }

    @SpatialSDKExperimentalAPI
    public fun createGlobal(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateGlobalEntity(), components)
    }

    @SpatialSDKExperimentalAPI
    public fun createGlobal(vararg components: ComponentBase): Entity = createGlobal(components.toList())


    @SpatialSDKExperimentalAPI
    public fun createNonNetworked(dm: DataModel): Entity = Entity(dm, dm.allocateNonNetworkedEntity())

    @SpatialSDKExperimentalAPI
    public fun createNonNetworked(): Entity =
        createNonNetworked(requireNotNull(EntityContext.getDataModel()))

    @SpatialSDKExperimentalAPI
    public fun createNonNetworked(component: ComponentBase): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), listOf(component))
    }

    @SpatialSDKExperimentalAPI
    public fun createNonNetworked(components: List<ComponentBase>): Entity {
      val dm = requireNotNull(EntityContext.getDataModel())
      return Entity(dm, dm.allocateNonNetworkedEntity(), components)
    }

    @SpatialSDKExperimentalAPI
    public fun createNonNetworked(vararg components: ComponentBase): Entity =
        createNonNetworked(components.toList())

    /**
     * Wraps id 0 in the context model without allocating anything; it equals every other Entity
     * built for id 0 in that model.
     */
    public fun nullEntity(): Entity = Entity(requireNotNull(EntityContext.getDataModel()), 0L)
  }
}
