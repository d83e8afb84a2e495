/*
 * Base for components whose attributes sit in attributeSlots, ordered like the companion's
 * attributeKeys. Entity data comes in through read and goes out through write; both store the
 * returned stamp in timeStamp and copy it into lastMutationVersion, so hasAttributeChanges stays
 * false until a setter bumps that version. The key-based get and set helpers resolve a key or key
 * name through the companion, then use the resulting index to reach the slot. Slots must be sized
 * before attributes register, by initLayout or by the first slotFor call. A pool, once set, takes
 * the component back on recycle.
 */
package com.meta.spatial.core

abstract class ComponentBase {
  /**
   * Private and set only through setPool; while null, recycle does nothing.
   */
  private var pool: ComponentPool<ComponentBase>? = null
  var recycled = false
  /**
   * Stamp returned by the last setComponentData or getComponentData call.
   */
  var timeStamp: Long = 0
  var entID: Long = 0
  var attributeSlots: Array<AbstractAttribute> = emptyArray()
  open val cachable: Boolean = false
  /**
   * Matches timeStamp right after read or write; any other value means an attribute changed since
   * then.
   */
  internal var lastMutationVersion: ULong = 0uL
  internal var creationCount: Long = 0
  var attributeVersions: ULongArray = ULongArray(0)
        private set

  fun initLayout(attributeCount: Int) {
    @Suppress("UNCHECKED_CAST")
    attributeSlots = arrayOfNulls<AbstractAttribute>(attributeCount) as Array<AbstractAttribute>
    // Every per-slot version starts at 1.
    attributeVersions = (LongArray(attributeCount) { 1 }).asULongArray()
  }

  /**
   * Slot of [key] for attributes built with the older (name, key, component, init) form, whose
   * components never call initLayout: the first such attribute lays out every slot.
   */
  internal fun slotFor(key: Int): Int {
    val keys = companion().attributeKeys()
    // The empty check lets only the first call size the arrays, so later attributes don't wipe
    // earlier registrations; indexOf gives -1 for a key not listed.
    if (attributeSlots.isEmpty()) initLayout(keys.size)
    return keys.indexOf(key)
  }

  open fun companion(): ComponentCompanion {
    // Subclasses must override this, since the key helpers, toString and slotFor all call it.
    throw RuntimeException("companion not implemented")
  }

  abstract fun typeID(): Int

  open fun companionUnsafe(): ComponentCompanion? = null

  open fun reset() {}

  fun recycle() {
    pool?.recycle(this, entID)
  }

  fun hasAttributeChanges(): Boolean {
    return lastMutationVersion != timeStamp.toULong()
  }

  fun write(e: Entity) {
    // The returned stamp becomes the new baseline, so hasAttributeChanges is false until the next
    // mutation.
    timeStamp = e.setComponentData(this, typeID())
    lastMutationVersion = timeStamp.toULong()
  }

  fun read(e: Entity, cachable: Boolean) {
    creationCount = DM_Stats_Reset_Count
    try {
      // The previous stamp is passed only when cachable; otherwise 0 is passed.
      timeStamp = e.getComponentData(this, typeID(), if (cachable) timeStamp else 0, cachable)
    } catch (ex: GetComponentException) {
      // Rewraps the failure with component, entity and attribute names, keeping the original
      // exception as the cause.
      throw RuntimeException(
          buildGetComponentExceptionMessage(e, ex),
          ex,
      )
    }
    lastMutationVersion = timeStamp.toULong()
  }

  /** Builds a detailed error message for component retrieval failures. */
  private fun buildGetComponentExceptionMessage(
      entity: Entity,
      e: GetComponentException,
  ): String {
    val componentName = this::class.java.name
    val baseMessage = "Failed to get component $componentName for entity ${entity.id}"
    val errorDetails =
        e.attributeId?.let { attributeId ->
          val companion = companion()
          val keys = companion.attributeKeys()
          val names = companion.attributeNames()
          val attributeIndex = keys.indexOf(attributeId)
          // Example: attributeId 7 found at index 2 prints names[2] in quotes, while an id missing
          // from attributeKeys prints Attribute ID: 7.
          val attributeName = if (attributeIndex >= 0) names[attributeIndex] else null
          val attributeInfo = attributeName?.let { "Attribute: \"$it\"" }
              ?: "Attribute ID: $attributeId"
          "Error retrieving attribute: [$attributeInfo] from component: [$componentName]: ${e.message ?: "Unknown error"}"
        } ?: (e.message ?: "Unknown error")

    // The entity dump is appended only when either debug flag is on.
    val entityDebugInfo = if (EntityDebugInfo.captureCreationCallstack ||
            EntityDebugInfo.includeComponentsInToString
        ) {
      "\nEntity debug info:\n$entity"
    } else {
      ""
    }

    return "$baseMessage. $errorDetails$entityDebugInfo"
  }

  fun setPool(pool: ComponentPool<*>, entID: Long) {
    @Suppress("UNCHECKED_CAST") this.pool = pool as ComponentPool<ComponentBase>
    this.entID = entID
  }

  fun hasComponentData(key: Int): Boolean {
    return companion().keyToIndex(key) >= 0
  }

  fun hasComponentData(keyString: String): Boolean {
    return companion().keyStringToKeyIntMap(keyString) != null
  }

  fun getComponentDataAttributeType(key: Int): AttributePrimitive? {
    val companion = companion()
    val i = companion.keyToIndex(key)
    // An unknown key gives null here, whereas the string overload throws IllegalArgumentException
    // for an unknown name.
    return if (i >= 0) AttributePrimitive.fromIndex(companion.attributeTypes()[i]) else null
  }

  fun getComponentDataAttributeType(keyString: String): AttributePrimitive? {
    val key =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataAttributeType(key)
  }

  fun getComponentDataValue(key: Int): Any? {
    val i = companion().keyToIndex(key)
    return if (i >= 0) {
      // Slots follow attributeKeys order, so the key's index picks its attribute directly.
      attributeSlots[i].get()
    } else {
      null
    }
  }

  fun getComponentDataValue(keyString: String): Any? {
    val key =
        companion().keyStringToKeyIntMap(keyString)
            ?: throw IllegalArgumentException("No attribute found for {$keyString}")
    return getComponentDataValue(key)
  }

  fun setComponentDataValue(key: Int, value: Any): Boolean {
    val i = companion().keyToIndex(key)
    return if (i >= 0) {
      // Comparing reads taken before and after set means writing an equal value stamps no version.
      val old = attributeSlots[i].get()
      attributeSlots[i].set(value)
      // set() leaves the version alone, so a changed value is stamped here for the next write.
      if (attributeSlots[i].get() != old) {
        val v = GlobalLastUpdate.incAndGet()
        attributeSlots[i].version = v
        lastMutationVersion = v
      }
      true
    } else {
      false
    }
  }

  fun setComponentDataValue(keyString: String, value: Any): Boolean {
    // An unknown name returns false here, where the getters throw instead.
    val key = companion().keyStringToKeyIntMap(keyString)
    return if (key != null) {
      setComponentDataValue(key, value)
    } else {
      false
    }
  }

  fun getComponentDataKey(key: String): Int? {
    return companion().keyStringToKeyIntMap(key)
  }

  fun getEnumClass(key: String): Class<out Enum<*>>? {
    // Null when the name is unknown or its key has no entry in enumClassesMap.
    return companion().keyStringToKeyIntMap(key)?.let { k -> companion().enumClassesMap()[k] }
  }

  /**
   * Entity values print only their id instead of the entity's own string form.
   */
  override fun toString(): String {
    val companion = companion()
    val names = companion.attributeNames()

    return "Component{" +
        "name: ${this::class.java.simpleName}" +
        ", id: ${typeID()}" +
        ", {${
            names.indices.joinToString(", ") { i ->
                val value = attributeSlots[i].get()
                val valueStr = when (value) {
                    is Entity -> "Entity(id=${value.id})"
                    else -> value.toString()
                }
                "${names[i]}=$valueStr"
            }
        }}" +
        "}"
  }
}
