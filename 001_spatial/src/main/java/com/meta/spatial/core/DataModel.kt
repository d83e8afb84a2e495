package com.meta.spatial.core

import android.net.Uri
import android.os.Looper
import com.meta.spatial.introspection.Handle
import dalvik.annotation.optimization.FastNative
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.reflect.KClass

@DoNotStripNative
class DataModel(private var dataModel_: Long) {
  companion object {
    private const val TAG: String = "DataModel"
    private val logger =
        SpatialLogger.scoped(
            SpatialLogger.Category.ECS,
            "DataModel",
        )

    private external fun nativeCreateDataModel(): Long

    private external fun nativeCreateDataModelWithClientId(clientId: Long): Long

    private external fun nativeGetLocalDataModelTime(): Long

    private external fun nativeDestroyFilterHandle(filterHandle: Long)

    fun create(): DataModel {
      val dm = DataModel(nativeCreateDataModel())
      // Registering right after creation lets native code call nativeDeleteCallback on this
      // instance. Only the two factories do this; a DataModel built with the constructor alone
      // never registers.
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    /**
     * Create a data model with a custom client id.
     *
     * This API is experimental and may be removed in future releases.
     *
     * @param clientId The custom client id
     * @return The new data model
     */
    @SpatialSDKExperimentalAPI
    fun createWithClientId(clientId: Long): DataModel {
      val dm = DataModel(nativeCreateDataModelWithClientId(clientId))
      dm.nativeRegisterDeleteCallback(dm.dataModel_)
      return dm
    }

    /**
     * Get the current local data model time
     * @return The current local data model time
     */
    fun getLocalDataModelTime(): Long {
      return nativeGetLocalDataModelTime()
    }

    /**
     * Destroy a filter handle created via createFilterHandle
     * @param filterHandle The filter handle to destroy
     */
    @SpatialSDKExperimentalAPI
    fun destroyFilterHandle(filterHandle: Long) {
      nativeDestroyFilterHandle(filterHandle)
    }

    private const val CONSTANT_ARRAY_COUNT = 50
  }

  /**
   * Each thread gets its own scratch arrays for packing component values across JNI, so calls on
   * different threads never share a buffer. Sizes of CONSTANT_ARRAY_COUNT or more are allocated
   * per call instead.
   */
  private val attributes_: ThreadLocal<IntArray> = ThreadLocal.withInitial {
    IntArray(CONSTANT_ARRAY_COUNT)
  }
  private val types_: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(CONSTANT_ARRAY_COUNT) }
  private val floatValues_: ThreadLocal<FloatArray> = ThreadLocal.withInitial {
    FloatArray(CONSTANT_ARRAY_COUNT)
  }
  private val intValues_: ThreadLocal<IntArray> = ThreadLocal.withInitial {
    IntArray(CONSTANT_ARRAY_COUNT)
  }
  private val longValues_: ThreadLocal<LongArray> = ThreadLocal.withInitial {
    LongArray(CONSTANT_ARRAY_COUNT)
  }
  private val objValues_: ThreadLocal<Array<Any?>> = ThreadLocal.withInitial {
    Array(CONSTANT_ARRAY_COUNT) { null }
  }
  /**
   * This is one Long, with a bit per attribute index, that the read path gets back from native.
   */
  private val changedMask_: ThreadLocal<LongArray> = ThreadLocal.withInitial { LongArray(1) }
  private val componentPools = mutableMapOf<KClass<*>, ComponentPool<*>>()

  // Type-erased pool accessor
  @Suppress("UNCHECKED_CAST")
  fun <T : ComponentBase> getOrCreatePool(clazz: KClass<T>): ComponentPool<T> =
      componentPools.getOrPut(clazz) {
        // This throws NullPointerException if no component manager is set. The pool is built once
        // per class, and later calls return that cached pool whatever T the caller names.
        val info = EntityContext.getComponentManager()!!.getComponentInfo(clazz)
        @Suppress("UNCHECKED_CAST")
        ComponentPool(info.factory as () -> T, info.name)
      } as ComponentPool<T>

  /** The same pool for a class known only at run time. */
  @Suppress("UNCHECKED_CAST")
  @JvmName("getOrCreatePoolOfAny")
  fun getOrCreatePool(clazz: KClass<*>): ComponentPool<ComponentBase> =
      getOrCreatePool(clazz as KClass<ComponentBase>)

  fun clearPools() {
    componentPools.values.forEach { it.clear() }
  }

  internal fun clearEntityFromPools(entID: Long) {
    componentPools.values.forEach { it.clearEnt(entID) }
  }

  /** Reset the datamodel, clearing the datamodel back to empty. */
  fun reset() {
    nativeReset(dataModel_)
    // Only the native model and the reset counter change. Pools and Kotlin-side listeners are left
    // as they are.
    DM_Stats_Reset_Count = DM_Stats_Reset_Count + 1
  }

  /** Destroy and cleanup the datamodel. */
  fun destroy() {
    // Close all introspection handles
    introspectionHandles.forEach { it.close() }
    // Clear all component pools
    clearPools()
    // Destroy the native data model
    nativeDestroy(dataModel_)
    // Zeroing the handle means later native calls receive 0 rather than the destroyed handle.
    // Introspection handles and pools are released before the native model goes.
    dataModel_ = 0L
  }

  /**
   * Get the last global update version of a data model.
   *
   * This API is experimental and may be removed in future releases.
   *
   * @return The last global update version of the data model
   */
  @SpatialSDKExperimentalAPI 
  fun getLastUpdateVersion(): ULong = GlobalLastUpdate.get()

  private external fun nativeReset(dataModel: Long)

  private external fun nativeDestroy(dataModel: Long)

  /**
   * Get the client ID of a data model.
   *
   * @return The client ID of the data model
   */
  private external fun nativeGetClientID(dataModel: Long): Long
  private external fun nativeGetAllEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray?

  private external fun nativeGetChangedEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray?

  private external fun nativeGetDeletedEntities(dataModel: Long): LongArray?

  private external fun nativeCreateEntity(dataModel: Long): Long

  /**
   * Create a global entity that is not part of the normal spatial entity synchronization mechanism.
   *
   * @param dataModel The data model handle
   * @return A global entity id
   */
  private external fun nativeCreateGlobalEntity(dataModel: Long): Long

  /**
   * Create a non-networked entity.
   *
   * @param dataModel The data model handle
   * @return A non-networked entity id
   */
  private external fun nativeCreateNonNetworkedEntity(dataModel: Long): Long

  private external fun nativeWillBeDeleted(dataModel: Long, id: Long): Boolean

  private external fun nativeDeleteEntity(dataModel: Long, id: Long)

  private external fun nativeRegisterDeleteCallback(dataModel: Long)

  // Tells if an entity id is local to this peer.
  private external fun nativeIsLocalEntity(dataModel: Long, id: Long): Boolean

  /**
   * Check if an entity is a global entity
   *
   * @param dataModel The data model handle
   * @param id The entity ID to check
   * @return true if the entity is global, false otherwise
   */
  private external fun nativeIsGlobalEntity(dataModel: Long, id: Long): Boolean

  /**
   * Check if an entity is a non-networked
   *
   * @param dataModel The data model handle
   * @param id The entity ID to check
   * @return true if the entity is non-networked, false otherwise
   */
  private external fun nativeIsNonNetworkedEntity(dataModel: Long, id: Long): Boolean

  private external fun nativeRemoveKeyValue(dataModel: Long, id: Long, attribute: Int)

  private external fun nativeRemoveComponent(
      dataModel: Long,
      id: Long,
      componentId: Int,
      attributeKeys: IntArray,
  )

  private external fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean

  /**
   * Check if an entity has ALL of the specified components
   * @param dataModel The data model handle
   * @param id The entity ID to check
   * @param componentIds The component IDs to check for
   * @return true if the entity has ALL specified components, false otherwise
   */
  private external fun nativeHasAllKeys(dataModel: Long, id: Long, componentIds: IntArray): Boolean

  /**
   * Return list of entities which have changed since the provided version which have all of the
   * specified components
   *
   * @param dataModel The data model handle
   * @param sinceVersion The version to compare against
   * @param componentIds The component IDs to check for
   * @return A list of entity IDs
   */
  private external fun nativeGetChangedEntitiesSinceWithRemoval(
    dataModel: Long,
    sinceVersion: Long,
    componentIds: IntArray,
  ): LongArray?

  /**
   * Create a filter handle
   *
   * @param dataModel The data model handle
   * @param filterCode The filter code
   * @param filterIntCode The filter int code
   * @param filterLongCode The filter long code
   * @param filterFloatCode The filter float code
   * @param filterStringCode The filter string code
   * @return The filter handle
   */
  private external fun nativeCreateFilterHandle(
    dataModel: Long,
    filterCode: IntArray?,
    filterIntCode: IntArray?,
    filterLongCode: LongArray?,
    filterFloatCode: FloatArray?,
    filterStringCode: Array<String>?,
  ): Long

  /**
   * Return list of entities which have changed since the provided version which have all of the
   * specified components and match the filter
   *
   * @param dataModel The data model handle
   * @param sinceVersion The version to compare against
   * @param componentIds The component IDs to check for
   * @param filterHandle The filter handle
   * @return A list of entity IDs
   */
  private external fun nativeGetChangedEntitiesSinceWithFilterAndRemoval(
    dataModel: Long,
    sinceVersion: Long,
    componentIds: IntArray,
    filterHandle: Long,
  ): LongArray?

  /**
   * Check which of the specified components exist on the entity
   * @param dataModel The data model handle
   * @param id The entity ID to check
   * @param keysToCheck The component IDs to check for
   * @return A list of component IDs that exist on the entity
   */
  private external fun nativeGetExistingKeys(dataModel: Long, id: Long, keysToCheck: IntArray): IntArray?

  private external fun nativeChildrenOfAttrId(dataModel: Long, entityID: Long, typeID: Int): LongArray?

  private external fun nativeFindByPath(
      dataModel: Long,
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>,
  ): Long

  private external fun nativeSetKeyValueTuple(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  private external fun nativeSetKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  private external fun nativeSetKeyValueMapValueAt(
      dataModel: Long,
      id: Long,
      attribute: Int,
      key: Any?,
      value: Any?,
  ): Boolean

  private external fun nativeAddToKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>)

  @FastNative
  private external fun nativeCheckWriteVersions(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      versions: LongArray,
  ): Long

  @FastNative
  private external fun nativeSetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      floatValues: FloatArray,
      intValues: IntArray,
      longValues: LongArray,
      objValues: Array<Any?>,
      componentID: Int,
      versions: LongArray,
      changeMask: Long,
  ): Long
  @FastNative
  private external fun nativeGetKeyValueComponentData(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      types: IntArray,
      floatValues: FloatArray,
      intValues: IntArray,
      longValues: LongArray,
      objValues: Array<Any?>,
      componentID: Int,
      timeStamp: Long,
      versions: LongArray,
      changedMask: LongArray,
  ): Long

  private external fun nativeGetKeyValueTuple(dataModel: Long, id: Long, attribute: Int): Array<Any?>

  external fun nativeGetKeyValueMap(
      dataModel: Long,
      id: Long,
      attribute: Int,
  ): Array<Any>

  private external fun nativeGetAttributeValueAt(
      dataModel_: Long,
      id: Long,
      attribute: Int,
      k: Any?,
  ): Any?

  private external fun nativeRegisterLinkedEntityAttribute(dataModel: Long, attributeID: Int)

  private external fun nativeSetAttributeMetadata(
      dataModel: Long,
      attribute: Int,
      maxLatency: Int,
      attributeType: Int,
  )

  private external fun nativeRegisterComponentDependent(dataModel: Long, changingComponent: Int, dependent: Int)

  private external fun nativeQueryChanged(dataModel: Long, anyChanged: IntArray, required: IntArray): LongArray?

  private external fun nativeQueryAll(dataModel: Long, anyChanged: IntArray, required: IntArray): LongArray?

  private external fun nativeQueryDSL(
      dataModel: Long,
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): LongArray?

  private external fun nativeBumpComponentVersion(dataModel: Long, entityId: Long, componentId: Int)

  /**
   * Get attribute write count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute writes
   */
  private external fun nativeGetAttributeWriteCount(dataModel: Long): Int

  /**
   * Get attribute write skip count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute write skips
   */
  private external fun nativeGetAttributeWriteSkipCount(dataModel: Long): Int

  /**
   * Get attribute read count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute reads
   */
  private external fun nativeGetAttributeReadCount(dataModel: Long): Int

  /**
   * Get attribute read skip count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute read skips
   */
  private external fun nativeGetAttributeReadSkipCount(dataModel: Long): Int

  /**
   * Get attribute write version skip count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute write version skips
   */
  private external fun nativeGetAttributeWriteVersionSkipCount(dataModel: Long): Int

  /**
   * Get attribute read version skip count for statistics
   * @param dataModel The data model handle
   * @return The number of attribute read version skips
   */
  private external fun nativeGetAttributeReadVersionSkipCount(dataModel: Long): Int

  /**
   * Get component write skip count for statistics
   * @param dataModel The data model handle
   * @return The number of component write skips
   */
  private external fun nativeGetComponentWriteSkipCount(dataModel: Long): Int

  /**
   * Reset attribute statistics counters
   * @param dataModel The data model handle
   */
  private external fun nativeResetAttributeCounters(dataModel: Long)

  @FastNative
  private external fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer

  @FastNative
  private external fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer

  internal fun getVersionTableBuffer(attributeID: Int): ByteBuffer =
      nativeGetVersionTableBuffer(dataModel_, attributeID)
  internal fun getGenerationBuffer(attributeID: Int): ByteBuffer =
      nativeGetGenerationBuffer(dataModel_, attributeID)

  /**
   * Direct-memory version tables for [checkWriteVersionsLocal].
   * Reads each attribute's global version table, keyed by attribute or component ID.
   * Enables JNI-free setComponent when versions are up to date.
   */
  private val versionTableReaders_ = HashMap<Int, SharedVersionTableReader>()

  // Reusable array for resolved version table readers, indexed by component attribute position.
  // Avoids per-call allocation. 
  private val readersCache_: ThreadLocal<Array<SharedVersionTableReader?>> = ThreadLocal.withInitial {
    arrayOfNulls(CONSTANT_ARRAY_COUNT)
  }

  private fun getVersionTableReader(attributeID: Int): SharedVersionTableReader {
    // There is one reader per attribute or component ID, created on first use and kept for the
    // life of this object.
    val reader = versionTableReaders_.getOrPut(attributeID) { SharedVersionTableReader(this, attributeID) }
    return reader
  }

  // Number of native version checks skipped by direct memory reads
  // (added to getAttributeReadSkipCount and getAttributeReadVersionSkipCount).
  internal var directMemoryReadVersionSkips_: Int = 0

  /** Fill [readersCache_] with resolved readers for the first [count] component attributes. */
  private fun resolveReaders(attributes: IntArray, count: Int): Array<SharedVersionTableReader?> {
    // Fewer than CONSTANT_ARRAY_COUNT readers reuse this thread's cached array. The next call on
    // the same thread overwrites it, so the result must be used before calling again. Slots past
    // count may hold readers left by an earlier call.
    val arr = if (count < CONSTANT_ARRAY_COUNT) readersCache_.get() else arrayOfNulls<SharedVersionTableReader>(count)
    for (i in 0 until count) {
      arr[i] = getVersionTableReader(attributes[i])
    }
    return arr
  }

  /**
   * Compare each attribute's Kotlin-reported version against the C++ global version table via direct-memory reads. Returns a bitmask of changed attribute indices.
   * Also updates [versions] slots for unchanged attributes so the subsequent JNI call sees accurate versions.
   */
  internal fun checkWriteVersionsLocal(id: Long, attrCount: Int, attributes: IntArray, versions: ULongArray): Long {
    // Refresh any readers that need it before reading.
    val readers = resolveReaders(attributes, attrCount)

    for (i in 0 until attrCount) {
      readers[i]!!.refreshIfNeeded()
    }

    var mask = 0L
    for (i in 0 until attrCount) {
      val reader = readers[i]!!
      // The native version for this entity is converted to ULong so it compares with
      // attributeVersions, which is unsigned.
      val cppTs = reader.lookupInTable(id).toULong()
      val kotlinVer = versions[i]
      // Bit i marks attribute i as changed. If only attributes 0 and 2 differ, the mask is 0b101 =
      // 5.
      if (kotlinVer != cppTs) {
        mask = mask or (1L shl i)
      } else {
        versions[i] = cppTs // Update for JNI call
      }
    }
    return mask
  }

  private val attributeListeners_ = HashMap<Int, (Entity, DataModel, Int, Any?) -> Unit>()
  private val componentListeners_ = HashMap<Int, Pair<(Entity, DataModel, Int, ComponentBase, Any?) -> Unit, KClass<*>>>()

  private class EventGroup {
    val listeners_: HashMap<String, ArrayList<Pair<(Entity, EventArgs) -> Unit, Long?>>> =
        HashMap<String, ArrayList<Pair<(Entity, EventArgs) -> Unit, Long?>>>()
  }
  private val eventListeners_ = HashMap<Long, EventGroup>()

  internal fun attributeListenerCount(): Long = attributeListeners_.size.toLong()

  internal fun componentListenerCount(): Long = componentListeners_.size.toLong()

  internal fun eventListenerEntityCount(): Long = eventListeners_.size.toLong()

  internal fun deleteListenerCount(): Long = deleteListeners_.size.toLong()

  // Holders are referenced weakly; entries whose holder was collected are pruned on dispatch.
  private val deleteListeners_ = ArrayList<WeakReference<DeleteListenerHolder>>()

  fun createUniqueEntity(id: Long): Entity {
    return Entity(this, id)
  }

  // Introspection handles for debugging
  private val introspectionHandles: List<Handle> = registerDataModelListenerIntrospection(this)

  /**
   * This builds [k1, v1, k2, v2, ...]. An empty map gives an empty array.
   */
  private fun flattenMapForJNI(map: HashMap<*, *>): Array<Any?> {
    var arr = arrayOf<Any?>()
    for ((key, value) in map) {
      arr += key
      arr += value
    }
    return arr
  }

  /**
   * Reified type parameters let the element types be checked at run time. Being public inline, the
   * body may only use public members.
   */
  @Suppress("UNCHECKED_CAST")
  inline fun <reified T, reified V> unflattenArrForJNI(arr: Array<Any>): HashMap<T, V> {
    val map = HashMap<T, V>()

    val incr = 2
    for (index in 0 until arr.size step incr) {
      val k = arr[index]
      // This expects an even length. A trailing key without a value makes arr[index + 1] throw
      // ArrayIndexOutOfBoundsException.
      val v = arr[index + 1]
      // One pair whose runtime types don't match T and V fails the whole conversion with a
      // RuntimeException naming both sets of types. No partial map is returned.
      if (k !is T || v !is V) {
        throw RuntimeException(
            "Your getMap types dont match component Map types. \n Your getMap types :: <${T::class.java}, ${V::class.java}> " +
                "\n the component Map types :: <${k.javaClass.name}, ${v.javaClass.name}> "
        )
      }

      val key = k as T
      val value = v as V
      map[key] = value
    }
    return map
  }

  // This entity creation paths are used to instantiate a entity without having to create
  // all the java side bookkeeping associated with an entity
  fun allocateEntity(): Long {
    return nativeCreateEntity(dataModel_)
  }

  /** Register an entity attribute as a linked entity attribute
   *
   * Register the attribute before using it.
   *
   * @param attributeID The attribute id to register
   */
  @SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    return nativeRegisterLinkedEntityAttribute(dataModel_, attributeID)
  }

  /**
   * Create a global entity that is not part of the normal spatial entity synchronization mechanism.
   *
   * This API is experimental and may be removed in future releases.
   *
   * @return A global entity ID
   */
  @SpatialSDKExperimentalAPI
  fun allocateGlobalEntity(): Long {
    return nativeCreateGlobalEntity(dataModel_)
  }


  /**
   * Create a non-networked entity.
   *
   * This API is experimental and may be removed in future releases.
   *
   * @return A non-networked entity id
   */
  @SpatialSDKExperimentalAPI
  fun allocateNonNetworkedEntity(): Long {
    return nativeCreateNonNetworkedEntity(dataModel_)
  }

  /**
   * Creates an entity.
   *
   * @return The Entity object
   */
  fun createEntity(): Entity {
    return Entity(this, nativeCreateEntity(dataModel_))
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified T, reified V> getKeyValueMap(
      id: Long,
      attribute: Int,
  ): HashMap<T, V> {
    // A public inline function cannot use private members, so this goes through getDataModelId and
    // the public nativeGetKeyValueMap.
    val arr = nativeGetKeyValueMap(getDataModelId(), id, attribute)
    return unflattenArrForJNI<T, V>(arr)
  }

  /**
   * Get client ID of the current data model.
   *
   * This API is experimental and may be removed in future releases.
   *
   * @return The client ID
   */
  @SpatialSDKExperimentalAPI
  fun getClientID(): Long {
    return nativeGetClientID(dataModel_)
  }

  fun getDataModelId(): Long {
    return dataModel_
  }

  /**
   * Creates an entity and passes in provided list to set its components.
   *
   * @param components The list of components to create the entity with.
   * @return The Entity object
   */
  fun createEntity(components: List<ComponentBase>): Entity {
    val entity = Entity(this, nativeCreateEntity(dataModel_))
    entity.setComponents(components)
    return entity
  }

  /**
   * Creates an entity and passes in provided array to set its components.
   *
   * @param components The array of components to create the entity with.
   * @return The Entity object
   */
  fun createEntity(vararg components: ComponentBase): Entity {
    val entity = Entity(this, nativeCreateEntity(dataModel_))
    entity.setComponents(*components)
    return entity
  }

  /**
   * Will the entity be deleted?
   *
   * @param eid The entity id
   * @return True, if the entity will be deleted
   */
  fun willBeDeleted(eid: Long): Boolean {
    return nativeWillBeDeleted(dataModel_, eid)
  }

  /**
   * Deletes an entity.
   *
   * @param eid The entity id
   */
  fun deleteEntity(eid: Long) {
    // Event listeners for eid are dropped as soon as the native delete returns.
    nativeDeleteEntity(dataModel_, eid)
    // clean up event listeners
    eventListeners_.remove(eid)
  }

  /** Called from native code when an entity is removed. Dispatches to each live holder and
   * prunes entries whose holder has been collected. */
  @DoNotStrip
  private fun nativeDeleteCallback(entityId: Long) {
    // Holders run synchronously on the calling thread, in registration order.
    val it = deleteListeners_.iterator()
    while (it.hasNext()) {
      val holder = it.next().get()
      if (holder == null) {
        it.remove() // owner collected without unregistering; prune the stale entry
      } else {
        holder(entityId)
      }
    }
  }

  /**
   * Register a callback fired when an entity is removed. Only a weak reference to the returned
   * holder is kept, so the caller must keep it alive for the listener to stay registered.
   */
  @SpatialSDKExperimentalAPI
  fun registerDeleteListener(listener: (Long) -> Unit): DeleteListenerHolder {
    val holder = DeleteListenerHolder(listener)
    deleteListeners_.add(WeakReference(holder))
    return holder
  }

  /**
   * Remove a previously registered delete listener.
   */
  @SpatialSDKExperimentalAPI
  fun removeDeleteListener(holder: DeleteListenerHolder) {
    // This removes only the first entry that refers to this exact holder, so a holder registered
    // twice stays registered once.
    val it = deleteListeners_.iterator()
    while (it.hasNext()) {
      if (it.next().get() === holder) {
        it.remove()
        return
      }
    }
  }

  /**
   * Is the entity should not be transferred over the network?
   *
   * @param ent The entity id
   * @return True, if the entity is local
   */
  fun isLocalEntity(ent: Long): Boolean {
    return nativeIsLocalEntity(dataModel_, ent)
  }

  /**
   * Check if an entity is a global entity
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param ent The entity ID to check
   * @return true if the entity is global, false otherwise
   */
  @SpatialSDKExperimentalAPI
  fun isGlobalEntity(ent: Long): Boolean {
    return nativeIsGlobalEntity(dataModel_, ent)
  }

  /**
   * Check if an entity is a non-networked entity.
   * 
   * This API is experimental and may be removed in future releases.
   *
   * @param ent The entity ID to check
   * @return true if the entity is non-networked, false otherwise
   */
  @SpatialSDKExperimentalAPI
  fun isNonNetworkedEntity(ent: Long): Boolean {
    return nativeIsNonNetworkedEntity(dataModel_, ent)
  }

  /**
   * Remove a key and its value from the entity.
   *
   * @param id The entity id
   * @param attribute The attribute to remove
   */
  fun removeKeyValue(
      id: Long,
      attribute: Int,
  ) {
    nativeRemoveKeyValue(dataModel_, id, attribute)
  }

  fun removeComponent(
      id: Long,
      componentId: Int,
      attributeKeys: IntArray,
  ) {
    nativeRemoveComponent(dataModel_, id, componentId, attributeKeys)
  }

  /**
   * Sets the value of an component for the specified entity id and key.
   *
   * @param id The entity id
   * @param component The component to set
   */
  fun setKeyValueComponentData(id: Long, component: ComponentBase, componentID: Int): Long {
    // Off the main thread this logs a warning and carries on. Only debug builds throw.
    if (!Looper.getMainLooper().isCurrentThread) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "setKeyValueComponentData called off main thread - this will crash in future releases",
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name,
            ),
        )
      }
      if (BuildConfig.DEBUG) {
        throw RuntimeException("setKeyValueComponentData must be called on the main thread")
      }
    }
    // Make sure we are receiving data properly
    val co = component.companion()

    val attributes = co.attributeKeys()
    val types = co.attributeTypes()
    val attrCount = attributes.size

    // --- Phase 1: Version Check ---
    // Check if any component attribute versions have changed since last read.
    // Uses direct-memory reads. If all attributes read unchanged,
    // the JNI call is skipped entirely.
    val changeMask: Long
    // A component with no attributes skips the version check and gets mask 0. The early return
    // below also needs attrCount > 0, so such a component always reaches the native call.
    if (attrCount > 0) {
      changeMask = checkWriteVersionsLocal(id, attrCount, attributes, component.attributeVersions)
    } else {
      changeMask = 0L
    }

    // --- Phase 2: Early Return ---
    if (changeMask == 0L && attrCount > 0) {
      DM_Stats_ComponentSetSkips++

      return component.timeStamp
    }

    // --- Phase 3: Data Extraction ---
    val allBits = if (attrCount < 64) (1L shl attrCount) - 1L else -1L
    val floatCount: Int
    val intCount: Int
    val longCount: Int
    val objCount: Int

    // allBits has one set bit per attribute, so 3 attributes give 0b111 = 7. Kotlin takes a Long
    // shift count modulo 64, so 1L shl 64 would be 1 and the subtraction would give 0. For 64 or
    // more attributes every bit is set instead. A mask equal to allBits means every attribute
    // changed, and only then do the precomputed counts apply.
    if (attrCount > 0 && changeMask == allBits) {
      // All changed: use the pre-computed type counts
      val counts = co.attributeTypeCounts()
      // The counts come back ordered int, long, float, object, which is not the order the locals
      // are declared in.
      intCount = counts[0]
      longCount = counts[1]
      floatCount = counts[2]
      objCount = counts[3]
    } else {
      // Partial changes: count only changed attributes
      var fc = 0
      var ic = 0
      var lc = 0
      var oc = 0
      for (i in 0 until attrCount) {
        if (changeMask and (1L shl i) == 0L) continue
        // These slot widths must agree with the packing loop below, which writes the same number
        // of values per type. For example, a changed POSE, VECTOR3 and INT give fc = 7 + 3 = 10
        // and ic = 1, and a changed UUID adds 2 to lc.
        when (AttributePrimitive.fromIndex(types[i])) {
          AttributePrimitive.FLOAT -> fc++
          AttributePrimitive.VECTOR2 -> fc += 2
          AttributePrimitive.VECTOR3 -> fc += 3
          AttributePrimitive.VECTOR4 -> fc += 4
          AttributePrimitive.POSE -> fc += 7
          AttributePrimitive.INT -> ic++
          AttributePrimitive.TIME, AttributePrimitive.LONG, AttributePrimitive.ENTITY -> lc++
          AttributePrimitive.UUID -> lc += 2
          AttributePrimitive.STRING, AttributePrimitive.URI, AttributePrimitive.TUPLE, AttributePrimitive.MAP -> oc++
          AttributePrimitive.DEFAULT -> {}
        }
      }
      floatCount = fc
      intCount = ic
      longCount = lc
      objCount = oc
    }

    // Counts below CONSTANT_ARRAY_COUNT reuse this thread's scratch arrays, and a count of 50 or
    // more gets a fresh array of exactly that size. A reused array may still hold values from an
    // earlier call past the packed count, so only the leading packed entries are meaningful.
    val floatValues =
        if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get() else FloatArray(floatCount)
    val intValues =
        if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get() else IntArray(intCount)
    val longValues =
        if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get() else LongArray(longCount)
    val objValues =
        if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get() else arrayOfNulls<Any>(objCount)

    var currentFloat = 0
    var currentInt = 0
    var currentLong = 0
    var currentObj = 0

    // Single pass over the changed attributes, packing their values into the typed arrays
    val attrSlots = component.attributeSlots
    // Values are packed only for attributes whose bit is set in changeMask, in attribute order, so
    // each typed array is dense. With attribute 0 a changed POSE and attribute 2 a changed FLOAT,
    // floatValues holds the 7 pose floats and then 1 float. The read path unpacks the same way, so
    // the order inside each case must match there.
    for (i in 0 until attrCount) {
      if (changeMask and (1L shl i) == 0L) continue // skip unchanged attributes

      val attr = attrSlots[i]
      when (AttributePrimitive.fromIndex(types[i])) {
        AttributePrimitive.FLOAT -> {
          floatValues[currentFloat++] = (attr as FloatAttribute).value
        }
        AttributePrimitive.VECTOR2 -> {
          val v = (attr as Vector2Attribute).value
          floatValues[currentFloat++] = v.x
          floatValues[currentFloat++] = v.y
        }
        AttributePrimitive.VECTOR3 -> {
          val v = (attr as Vector3Attribute).value
          floatValues[currentFloat++] = v.x
          floatValues[currentFloat++] = v.y
          floatValues[currentFloat++] = v.z
        }
        AttributePrimitive.VECTOR4 -> {
          if (attr is Color4Attribute) {
            val c = attr.value
            floatValues[currentFloat++] = c.red
            floatValues[currentFloat++] = c.green
            floatValues[currentFloat++] = c.blue
            floatValues[currentFloat++] = c.alpha
          } else {
            val v = (attr as Vector4Attribute).value
            floatValues[currentFloat++] = v.x
            floatValues[currentFloat++] = v.y
            floatValues[currentFloat++] = v.z
            floatValues[currentFloat++] = v.w
          }
        }
        AttributePrimitive.POSE -> {
          // Pose order is translation x, y, z, then quaternion w, x, y, z.
          // getKeyValueComponentData reads it back in this same order.
          val p = (attr as PoseAttribute).value
          floatValues[currentFloat++] = p.t.x
          floatValues[currentFloat++] = p.t.y
          floatValues[currentFloat++] = p.t.z
          floatValues[currentFloat++] = p.q.w
          floatValues[currentFloat++] = p.q.x
          floatValues[currentFloat++] = p.q.y
          floatValues[currentFloat++] = p.q.z
        }
        AttributePrimitive.INT -> {
          // Booleans travel as 1 or 0 and enums as their ordinal. The read side turns nonzero into
          // true and hands any other attribute kind the raw Int through set.
          intValues[currentInt++] = when (attr) {
            is IntAttribute -> attr.value
            is BooleanAttribute -> if (attr.value) 1 else 0
            is EnumAttribute<*> -> (attr.value as Enum<*>).ordinal
            else -> attr.get() as Int
          }
        }
        AttributePrimitive.TIME -> {
          longValues[currentLong++] = (attr as TimeAttribute).value
        }
        AttributePrimitive.LONG -> {
          longValues[currentLong++] = (attr as LongAttribute).value
        }
        AttributePrimitive.ENTITY -> {
          // validateEntityAttribute can throw here. Nothing has been written to the data model at
          // that point, because the native call comes after this loop.
          val entAttrValue: Long = (attr as EntityAttribute).value.id

          // A non-networked entity value cannot be assigned to a networked entity
          validateEntityAttribute(id, entAttrValue)

          longValues[currentLong++] = entAttrValue
        }
        AttributePrimitive.UUID -> {
          val uuid = (attr as UUIDAttribute).value
          // The least significant half goes first. The read side rebuilds with UUID(msb, lsb),
          // whose constructor takes the most significant half first.
          longValues[currentLong++] = uuid.leastSignificantBits
          longValues[currentLong++] = uuid.mostSignificantBits
        }
        // TUPLE values are packed from a StringAttribute, the same as STRING.
        AttributePrimitive.STRING, AttributePrimitive.TUPLE -> {
          objValues[currentObj++] = (attr as StringAttribute).value
        }
        AttributePrimitive.URI -> {
          objValues[currentObj++] = (attr as URIAttribute).value.toString()
        }
        AttributePrimitive.MAP -> {
          // The map goes over as one flat array of alternating keys and values. For example, {a=1,
          // b=2} becomes [a, 1, b, 2] in the map's iteration order.
          val v = (attr as ExperimentalMapAttribute<*, *>).map
          @Suppress("UNCHECKED_CAST")
          objValues[currentObj++] = flattenMapForJNI(v as HashMap<Any, Any>)
        }
        AttributePrimitive.DEFAULT -> {}
      }
    }

    // Native receives every attribute key and type plus changeMask, but values only for the
    // changed attributes. It has to walk the mask to know which key each packed value belongs to.
    DM_Stats_ComponentSets++
    val timeStamp =
        nativeSetKeyValueComponentData(
            dataModel_,
            id,
            attrCount,
            attributes,
            types,
            floatValues,
            intValues,
            longValues,
            objValues,
            componentID,
            component.attributeVersions.asLongArray(),
            changeMask,
        )
    return timeStamp
  }

  internal fun childrenOfAttrId(
      entityID: Long,
      typeID: Int,
  ): LongArray? {
    return nativeChildrenOfAttrId(dataModel_, entityID, typeID)
  }

  fun findByPath(
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>,
  ): Long {
    return nativeFindByPath(dataModel_, startID, parentEdgeAttrID, nameAttrID, segments)
  }

  /**
   * Reads the attribute values of a component for the specified entity id into the component.
   *
   * @param id The entity id
   * @param component The component to fill
   * @param componentID The component id
   * @param inTimeStamp The timestamp the component was last read at
   * @param cachable Whether cache statistics are recorded for this read
   * @return The timestamp of the read data
   */
  fun getKeyValueComponentData(
    id: Long,
    component: ComponentBase,
    componentID: Int,
    inTimeStamp: Long,
    cachable: Boolean
  ): Long {
    // This is the same thread check as in setKeyValueComponentData: a warning in all builds, a
    // throw only in debug builds.
    if (!Looper.getMainLooper().isCurrentThread) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "getKeyValueComponentData called off main thread - this will crash in future releases",
            mapOf(
                "entityId" to id,
                "componentId" to componentID,
                "thread" to Thread.currentThread().name,
            ),
        )
      }
      if (BuildConfig.DEBUG) {
        throw RuntimeException("getKeyValueComponentData must be called on the main thread")
      }
    }
    // Make sure we are receiving data properly
    val co = component.companion()

    val attributes = co.attributeKeys()
    val types = co.attributeTypes()
    val attrCount = attributes.size

    // --- Phase 1: Data Extraction ---
    val floatCount: Int
    val intCount: Int
    val longCount: Int
    val objCount: Int

    // The read side always sizes the arrays for every attribute, because which attributes come
    // back is only known from changedMask after the native call.
    if (attrCount > 0) {
      // Use the pre-computed type counts
      val counts = co.attributeTypeCounts()
      intCount = counts[0]
      longCount = counts[1]
      floatCount = counts[2]
      objCount = counts[3]
    } else {

          floatCount = 0

          intCount = 0

          longCount = 0

          objCount = 0

    }

    val floatValues =
        if (floatCount < CONSTANT_ARRAY_COUNT) floatValues_.get() else FloatArray(floatCount)
    val intValues =
        if (intCount < CONSTANT_ARRAY_COUNT) intValues_.get() else IntArray(intCount)
    val longValues =
        if (longCount < CONSTANT_ARRAY_COUNT) longValues_.get() else LongArray(longCount)
    val objValues =
        if (objCount < CONSTANT_ARRAY_COUNT) objValues_.get() else arrayOfNulls<Any>(objCount)

    // The caller's timestamp is passed to native only at COMPONENTCACHE_LEVEL 2 or higher. Below
    // that, 0 is passed.
    val checkTimestmap = if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) inTimeStamp else 0L

    // --- Phase 1b: Entity Attribute Version Skip ---
    // If the component's version table timestamp still equals inTimeStamp and every attribute
    // version read via direct memory matches the component's recorded versions,
    // skip the JNI round-trip entirely.
    if (attrCount > 0) {
          val count = attrCount
          // The component table timestamp must match before attributes are compared.
          val compReader = getVersionTableReader(componentID)
          compReader.refreshIfNeeded()
          val compTs = compReader.lookupInTable(id)
          // The fast path runs only when the caller has read before (inTimeStamp is nonzero) and
          // the component's own version-table timestamp still equals that read. Otherwise the full
          // JNI read below runs.
          if (inTimeStamp != 0L && compTs == inTimeStamp) {
          // Walk attributes and compare versions with what the view has
          val readers = resolveReaders(attributes, count)

          // As in the write path, every reader is refreshed before any lookup.
          for (i in 0 until count) {
            readers[i]!!.refreshIfNeeded()
          }

          var allMatch = true

          var maxTs = compTs
          for (i in 0 until count) {
            val reader = readers[i]!!
            val cppTs = reader.lookupInTable(id)
            // A single mismatched attribute version sends the read down the JNI path.
            if (cppTs.toULong() != component.attributeVersions[i]) {
              allMatch = false
              break
            }
            // maxTs ends as the newest of the component timestamp and the attribute timestamps.
            if (cppTs > maxTs) maxTs = cppTs
          }
          if (allMatch) {
            DM_Stats_ComponentGets++
            directMemoryReadVersionSkips_ += count
            if (cachable) {
              DM_Stats_ComponentCacheChecks++
              DM_Stats_ComponentCacheSuccess++
            }
            // Keep changedMask zero so isAttributeChanged returns false
            changedMask_.get()[0] = 0L

            // Inside this branch inTimeStamp is nonzero, so maxTs is returned only when
            // inTimeStamp is negative.
            return if (inTimeStamp > 0L) inTimeStamp else maxTs
          }
        }
      }
    // changedMask[0] is read after the native call. Only attributes whose bit is set there are
    // unpacked below, in attribute order, from the dense typed arrays.
    val changedMask = changedMask_.get()

      val timeStamp =
          nativeGetKeyValueComponentData(
              dataModel_,
              id,
              attrCount,
              attributes,
              types,
              floatValues,
              intValues,
              longValues,
              objValues,
              componentID,
              checkTimestmap,
              component.attributeVersions.asLongArray(),
              changedMask,
          )
    DM_Stats_ComponentGets++

    if (cachable) {
      DM_Stats_ComponentCacheChecks++
      if (timeStamp == inTimeStamp) {
        DM_Stats_ComponentCacheSuccess++
        if (BuildConfig.COMPONENTCACHE_LEVEL >= 2) {
          return inTimeStamp // via cache
        }
      }
    }

    var currentFloat1 = 0
    var currentInt1 = 0
    var currentLong1 = 0
    var currentObj1 = 0

    // Single pass over the changed attributes, reading their values back from the typed arrays
    val changed = changedMask[0]
    val attrSlots = component.attributeSlots
    for (i in 0 until attrCount) {
      if (changed and (1L shl i) == 0L) continue // skip unchanged attributes

      val type = AttributePrimitive.fromIndex(types[i])
      when (type) {
        // FLOAT is assigned unconditionally, unlike the vector, pose, entity, UUID, string and URI
        // cases.
        AttributePrimitive.FLOAT -> {
          (attrSlots[i] as FloatAttribute).value = floatValues[currentFloat1++]
        }
        AttributePrimitive.VECTOR2 -> {
          val x = floatValues[currentFloat1++]
          val y = floatValues[currentFloat1++]
          val a = attrSlots[i] as Vector2Attribute
          // A new value object is assigned only when some element differs, so an unchanged value
          // keeps its current instance.
          if (a.value.x != x || a.value.y != y) {
            a.value = WatchedVector2(a, Vector2(x, y))
          }
        }
        AttributePrimitive.VECTOR3 -> {
          val x = floatValues[currentFloat1++]
          val y = floatValues[currentFloat1++]
          val z = floatValues[currentFloat1++]
          val a = attrSlots[i] as Vector3Attribute
          if (a.value.x != x || a.value.y != y || a.value.z != z) {
            a.value = WatchedVector3(a, Vector3(x, y, z))
          }
        }
        AttributePrimitive.VECTOR4 -> {
          val x = floatValues[currentFloat1++]
          val y = floatValues[currentFloat1++]
          val z = floatValues[currentFloat1++]
          val w = floatValues[currentFloat1++]
          val attr = attrSlots[i]
          if (attr is Color4Attribute) {
            if (attr.value.red != x || attr.value.green != y || attr.value.blue != z || attr.value.alpha != w) {
              attr.value = WatchedColor4(attr, Color4(x, y, z, w))
            }
          } else {
            val a = attr as Vector4Attribute
            if (a.value.x != x || a.value.y != y || a.value.z != z || a.value.w != w) {
              a.value = WatchedVector4(a, Vector4(x, y, z, w))
            }
          }
        }
        AttributePrimitive.POSE -> {
          val tx = floatValues[currentFloat1++]
          val ty = floatValues[currentFloat1++]
          val tz = floatValues[currentFloat1++]
          val qw = floatValues[currentFloat1++]
          val qx = floatValues[currentFloat1++]
          val qy = floatValues[currentFloat1++]
          val qz = floatValues[currentFloat1++]
          val a = attrSlots[i] as PoseAttribute
          if (a.value.t.x != tx || a.value.t.y != ty || a.value.t.z != tz ||
              a.value.q.w != qw || a.value.q.x != qx || a.value.q.y != qy || a.value.q.z != qz) {
            a.value = WatchedPose(
              a,
              Vector3(tx, ty, tz),
              Quaternion(qw, qx, qy, qz),
            )
          }
        }
        AttributePrimitive.INT -> {
          val attr = attrSlots[i]
          when (attr) {
            is IntAttribute -> attr.value = intValues[currentInt1++]
            is BooleanAttribute -> attr.value = intValues[currentInt1++] != 0
            else -> attr.set(intValues[currentInt1++])
          }
        }
        AttributePrimitive.TIME -> {
          (attrSlots[i] as TimeAttribute).value = longValues[currentLong1++]
        }
        AttributePrimitive.LONG -> {
          (attrSlots[i] as LongAttribute).value = longValues[currentLong1++]
        }
        AttributePrimitive.ENTITY -> {
          val entAttrValue: Long = longValues[currentLong1++]
          val a = attrSlots[i] as EntityAttribute
          if (a.value.id != entAttrValue) {
            a.value = Entity(this, entAttrValue)
          }
        }
        AttributePrimitive.UUID -> {
          val lsb = longValues[currentLong1++]
          val msb = longValues[currentLong1++]
          val a = attrSlots[i] as UUIDAttribute
          val existing = a.value
          if (existing.leastSignificantBits != lsb || existing.mostSignificantBits != msb) {
            a.value = UUID(msb, lsb)
          }
        }
        AttributePrimitive.STRING, AttributePrimitive.TUPLE -> {
          // Strings, tuples and URIs come back as String, and anything else here throws
          // ClassCastException.
          val str = objValues[currentObj1++] as String
          val a = attrSlots[i] as StringAttribute
          if (a.value != str) a.value = str
        }
        AttributePrimitive.URI -> {
          val uriStr = objValues[currentObj1++] as String
          val a = attrSlots[i] as URIAttribute
          // The URI is parsed again only when its string form changed.
          if (a.value.toString() != uriStr) {
            a.value = Uri.parse(uriStr)
          }
        }
        AttributePrimitive.MAP -> {
          @Suppress("UNCHECKED_CAST")
          val a = attrSlots[i] as ExperimentalMapAttribute<Any, Any>
          @Suppress("UNCHECKED_CAST")
          a.map = unflattenArrForJNI<Any, Any>(objValues[currentObj1++]!! as Array<Any>)
        }
        AttributePrimitive.DEFAULT -> {}
      }
    }

    return timeStamp
  }

  /**
   * Gets an attribute value at index
   *
   * @param id The entity id
   * @param attribute The attribute
   * @param key The index key
   * @return The value object (may be NULL)
   */
  fun getAttributeValueAt(
      id: Long,
      attribute: Int,
      key: Any,
  ): Any? {
    return nativeGetAttributeValueAt(dataModel_, id, attribute, key)
  }

  /**
   * Sets the value of an attribute for the specified entity id and key.
   *
   * @param id The entity id
   * @param attribute The attribute
   * @param values The Tuple value
   */
  fun setKeyValueTuple(
      id: Long,
      attribute: Int,
      values: Array<Any?>,
  ) {
    nativeSetKeyValueTuple(dataModel_, id, attribute, values)
  }

  /**
   * Sets the Map value of an attribute
   *
   * @param id The entity id
   * @param attribute The attribute
   * @param values The Map value
   */
  @Suppress("UNCHECKED_CAST")
  internal fun setKeyValueMap(
      id: Long,
      attribute: Int,
      values: HashMap<*, *>,
  ) {
    val arr = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, arr)
  }

  /**
   * Sets the value at a key of a Map attribute
   *
   * @param id The entity id
   * @param attribute The attribute
   * @param key The key in the map
   * @param value The value to set
   */
  fun setKeyValueMapValueAt(
      id: Long,
      attribute: Int,
      key: Any,
      value: Any,
  ): Boolean {
    return nativeSetKeyValueMapValueAt(dataModel_, id, attribute, key, value)
  }

  @Suppress("UNCHECKED_CAST")
  internal fun addToKeyValueMapDeprecated(
      id: Long,
      attribute: Int,
      values: HashMap<*, *>,
  ) {
    val arr = flattenMapForJNI(values)
    nativeSetKeyValueMap(dataModel_, id, attribute, arr)
  }

  fun addToKeyValueMap(
      id: Long,
      attribute: Int,
      values: HashMap<*, *>,
  ) {
    val arr = flattenMapForJNI(values)
    nativeAddToKeyValueMap(dataModel_, id, attribute, arr)
  }

  @Deprecated(message = "Use hasKey instead")
  fun hasKeyDeprecated(
      id: Long,
      attribute: Int,
  ): Boolean {
    return nativeHasKey(dataModel_, id, attribute)
  }

  /**
   * Check if a value exists for the provided entity id and attribute.
   *
   * @param id The entity id
   * @param attribute The attribute to check for
   * @return True, if a value exists for the entity and attribute
   */
  fun hasKey(id: Long, attribute: Int): Boolean {
    return nativeHasKey(dataModel_, id, attribute)
  }

  /**
   * Check if an entity has ALL of the specified components
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param id The entity id
   * @param componentIds Array of component IDs to check
   * @return true if entity has ALL specified components, false otherwise
   */
  @SpatialSDKExperimentalAPI
  fun hasAllKeys(id: Long, componentIds: IntArray): Boolean {
    return nativeHasAllKeys(dataModel_, id, componentIds)
  }

  /**
   * Return list of entities which have changed since the provided version which have all of the
   * specified components
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param sinceVersion The version to compare against
   * @param componentIds The component IDs to check for
   * @return A list of entity IDs
   */
  @SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithRemoval(
    sinceVersion: ULong,
    componentIds: IntArray,
  ): LongArray? {
    // Converting ULong to Long keeps the bits, so versions at or above 2^63 arrive as negatives.
    // For example, 2^63 becomes Long.MIN_VALUE.
    return nativeGetChangedEntitiesSinceWithRemoval(
      dataModel_,
      sinceVersion.toLong(),
      componentIds,
    )
  }

  /**
   * Creates a persistent filter handle for EntityDSL filters
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param filterCode The filter code
   * @param filterIntCode The filter int code
   * @param filterLongCode The filter long code
   * @param filterFloatCode The filter float code
   * @param filterStringCode The filter string code
   * @return The filter handle ID
   */
  @SpatialSDKExperimentalAPI
  fun createFilterHandle(
    filterCode: IntArray?,
    filterIntCode: IntArray?,
    filterLongCode: LongArray?,
    filterFloatCode: FloatArray?,
    filterStringCode: Array<String>?,
  ): Long {
    return nativeCreateFilterHandle(
      dataModel_,
      filterCode,
      filterIntCode,
      filterLongCode,
      filterFloatCode,
      filterStringCode,
    )
  }

  /**
   * Return list of entities which have changed since the provided version which have all of the
   * specified components and match the filter
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param sinceVersion The version to compare against
   * @param componentIds The component IDs to check for
   * @param filterHandle The filter handle
   * @return A list of entity IDs
   */
  @SpatialSDKExperimentalAPI
  fun getChangedEntitiesSinceWithFilterAndRemoval(
    sinceVersion: ULong,
    componentIds: IntArray,
    filterHandle: Long,
  ): LongArray? {
    return nativeGetChangedEntitiesSinceWithFilterAndRemoval(
      dataModel_,
      sinceVersion.toLong(),
      componentIds,
      filterHandle,
    )
  }

  internal fun setAttributeMetadata(
      attribute: Int,
      maxLatency: Int,
      attributeType: AttributePrimitive,
  ) {
    // Native stores the ordinal, so reordering the AttributePrimitive entries changes the type ids
    // it receives.
    val attributeTypeInt = attributeType.ordinal
    nativeSetAttributeMetadata(dataModel_, attribute, maxLatency, attributeTypeInt)
  }

  // -----------------------------
  // EntityAttribute Helpers
  private fun validateEntityAttribute(
      entID: Long,
      entAttrValue: Long,
  ) {
    // A non-networked value may sit only on a non-networked entity. Every other pairing passes.
    if (isNonNetworkedEntity(entAttrValue) && !isNonNetworkedEntity(entID)) {
      throw IllegalArgumentException(
          "An EntityAttribute with non-networked entity value:$entAttrValue cannot be assigned to a networked entity id:$entID. You can use the Entity.isNonNetworked() method to check if an entity is networked or not."
      )
    }
  }
  // -----------------------------

  // Internal access to the entities having a component, as a JNI array, for the Kotlin query DSL
  internal fun component(componentName: Int): LongArray? {
    return nativeGetAllEntitiesWithAttribute(dataModel_, componentName)
  }

  fun attribute(attribute: Int): List<Entity> {
    // Null from native means no entities. Every id is wrapped in a new Entity.
    val ls = nativeGetAllEntitiesWithAttribute(dataModel_, attribute) ?: return emptyList()
    return ls.map { Entity(this, it) }
  }

  internal fun componentChanged(componentName: Int): LongArray? {
    return nativeGetChangedEntitiesWithAttribute(dataModel_, componentName)
  }

  internal fun attributeChanged(attribute: Int): LongArray? {
    return nativeGetChangedEntitiesWithAttribute(dataModel_, attribute)
  }

  fun deleted(): EntityCursor {
    // The cursor creates Entity wrappers only as it is read.
    val ls = nativeGetDeletedEntities(dataModel_) ?: LongArray(0)
    return EntityCursor(this, ls)
  }

  fun queryChanged(
      anyChanged: IntArray,
      required: IntArray,
  ): LongArray? {
    return nativeQueryChanged(dataModel_, anyChanged, required)
  }

  fun queryAll(
      any: IntArray,
      required: IntArray,
  ): LongArray? = nativeQueryAll(dataModel_, any, required)

  fun queryDSL(
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntValues: IntArray?,
      filterLongValues: LongArray?,
      filterFloatValues: FloatArray?,
      filterStringValues: Array<String>?,
  ): LongArray? {
    return nativeQueryDSL(
      dataModel_,
      code,
      sortCode,
      filterCode,
      filterIntValues,
      filterLongValues,
      filterFloatValues,
      filterStringValues,
    )
  }

  fun registerAttributeListener(
      attribute: Int, listener: (Entity, DataModel, Int, Any?) -> Unit) {
    // There is one listener per attribute, and registering again replaces the previous one.
    attributeListeners_[attribute] = listener
  }

  fun registerComponentListener(
      componentID: Int,
      componentClass: KClass<*>,
      listener: (Entity, DataModel, Int, ComponentBase, Any?) -> Unit,
  ) {
    // There is one listener per component ID, and registering again replaces both the listener and
    // its class.
    componentListeners_[componentID] = Pair(listener, componentClass)
  }

  /**
   * Bump the component version of an entity
   *
   * This API is experimental and may be removed in future releases.
   *
   * @param entityId The entity ID
   * @param componentId The component ID to bump
   */
  @SpatialSDKExperimentalAPI
  fun bumpComponentVersion(entityId: Long, componentId: Int) {
    nativeBumpComponentVersion(dataModel_, entityId, componentId)
  }

  /**
   * Get attribute write count for statistics
   *
   * @return The number of attribute writes
   */
  fun getAttributeWriteCount(): Int = nativeGetAttributeWriteCount(dataModel_)

  /**
   * Get attribute write skip count for statistics
   *
   * @return The number of attribute write skips
   */
  fun getAttributeWriteSkipCount(): Int = nativeGetAttributeWriteSkipCount(dataModel_)

  /**
   * Get attribute read count for statistics
   *
   * @return The number of attribute reads
   */
  fun getAttributeReadCount(): Int = nativeGetAttributeReadCount(dataModel_)

  /**
   * Get attribute read skip count for statistics. 
   * Includes direct-memory version table skips and JNI/native-store version skips.
   *
   * @return The number of attribute read skips
   */
  fun getAttributeReadSkipCount(): Int =
      nativeGetAttributeReadSkipCount(dataModel_) + directMemoryReadVersionSkips_

  /**
   * Get attribute write version skip count for statistics
   *
   * @return The number of attribute write version skips
   */
  fun getAttributeWriteVersionSkipCount(): Int = nativeGetAttributeWriteVersionSkipCount(dataModel_)

  /**
   * Get attribute read version skip count for statistics.
   * Includes direct-memory version table skips and JNI/native-store version skips.
   *
   * @return The number of attribute read version skips
   */
  fun getAttributeReadVersionSkipCount(): Int =
      nativeGetAttributeReadVersionSkipCount(dataModel_) + directMemoryReadVersionSkips_

  /**
   * Get component write skip count for statistics
   *
   * @return The number of component write skips
   */
  fun getComponentWriteSkipCount(): Int = nativeGetComponentWriteSkipCount(dataModel_)

  /** Reset attribute statistics counters */
  fun resetAttributeCounters() {
    nativeResetAttributeCounters(dataModel_)
    // The Kotlin-side direct-memory skip count is cleared along with the native counters, so both
    // read-skip getters restart together.
    directMemoryReadVersionSkips_ = 0
  }

  fun removeComponentListener(componentID: Int) {
    componentListeners_.remove(componentID)
  }

  fun registerEventListener(
      entity: Entity, eventType: String, listener: (Entity, EventArgs) -> Unit) {

    // If it's the entity doesn't already have a listener struct - create it
    val arr: EventGroup = eventListeners_.getOrPut(entity.id) { EventGroup() }
    // If the type does not exist - add it
    val lList = arr.listeners_.getOrPut(eventType) { arrayListOf() }
    // New listeners start unthrottled and are called in registration order.
    lList.add(Pair(listener, null))
  }

  /**
   * Throttle times are ignored here. Each pair holds a new Entity wrapper for its id.
   */
  fun getEventListenerForEvent(eventType: String): Set<Pair<Entity, (Entity, EventArgs) -> Unit>> {
    val listeners = mutableSetOf<Pair<Entity, (Entity, EventArgs) -> Unit>>()
    eventListeners_.forEach { (entityId, eventGroup) ->
      val arrayList = eventGroup.listeners_[eventType]
      if (arrayList != null) {
        arrayList.forEach { listenerPair ->
          listeners.add(Pair(Entity(this, entityId), listenerPair.first))
        }
      }
    }
    return listeners
  }

  fun sendEvent(entity: Entity, eventType: String, eventArgs: EventArgs) {
    // If the entity does not exist or listener for type does not exist, return
    return eventListeners_[entity.id]
        ?.let { group ->
          group.listeners_[eventType]?.let { listeners ->

            var newListeners = arrayListOf<Pair<((Entity, EventArgs) -> Unit), Long?>>()
            val backendWithLogs: Boolean =
                SpatialLogger.isLoggable(
                    SpatialLogger.Level.DEBUG,
                    logger.category,
                )
            if (backendWithLogs) {
              SpatialLogger.log(
                  SpatialLogger.Level.DEBUG,
                  logger.category,
                  logger.scopeName,
                  "Dispatching event to listeners",
                  mapOf(
                      "entityId" to entity.id,
                      "eventType" to eventType,
                      "listenerCount" to listeners.size,
                  ),
              )
            }
            // Once the event is handled, the remaining listeners are kept but not invoked
            var stopped = false
            // This builds the replacement list for this event type. Every listener is kept in the
            // same order; only throttle times change.
            for (listener in listeners) {
              if (stopped) {
                newListeners.add(listener)
                continue
              }
              val throttleTime = listener.second
              if (throttleTime != null) {
                // A throttle time is an absolute wall-clock deadline in milliseconds. Until it
                // passes, the listener is kept and skipped.
                if (System.currentTimeMillis() < throttleTime) {
                  // Still throttled: keep the listener with its pending throttle time
                  newListeners.add(listener)
                  continue
                }
              }

              listener.first(entity, eventArgs)
              val argsThrottleTime = eventArgs.throttleTime
              // After a call, eventArgs.throttleTime sets that listener's next deadline. A value
              // of 500 at time t blocks it until t + 500. Without a value, the throttle is
              // cleared.
              if (argsThrottleTime != null) {
                newListeners.add(
                    Pair(listener.first, argsThrottleTime + System.currentTimeMillis()))
              } else {
                newListeners.add(Pair(listener.first, null))
              }

              // Once handled is true, later listeners are not called and keep their existing
              // throttle times.
              if (eventArgs.handled) {
                stopped = true
              }
            }

            // The rebuilt list replaces the old one for this event type.
            group.listeners_[eventType] = newListeners
          }
        }
        ?: return
  }

  fun processListeners() {
    attributeListeners_.forEach {
      // Attributes with no change list are skipped, and listeners get null as their last argument.
      val ls = attributeChanged(it.key) ?: return@forEach
      for (id in ls) {
        it.value(Entity(this, id), this, it.key, null)
      }
    }

    componentListeners_.forEach {
      val ls = componentChanged(it.key) ?: return@forEach
      for (id in ls) {
        val entity: Entity = Entity(this, id)

        // The component is read fresh for each changed entity, through its registered class.
        val component: ComponentBase = entity.getComponentFromKClass(it.value.second)

        it.value.first(entity, this, it.key, component, null)
      }
    }
  }

  /** Register [dependent] as a dependent of [changingComponent]. */
  fun registerComponentDependent(changingComponent: Int, dependent: Int) {
    nativeRegisterComponentDependent(dataModel_, changingComponent, dependent)
  }

  /** Method to get the internal handle of the data model.
   * Use only if you are extending the scenefeatures library */
  val handle: Long
    get() = dataModel_

  /**
   * Get all component type IDs that exist on a given entity. This queries the entity's actual state
   * rather than the schema.
   */
  fun getComponentIdsForEntity(entityId: Long, componentManager: ComponentManager): IntArray {
    val attributeInfoMap = componentManager.getAttributeInfoMap().map
    // Get an array of component type IDs from the map
    val componentTypeIds = attributeInfoMap.filter { it.key == it.value.componentId }.keys.toIntArray()

    // Null from native becomes an empty array.
    return nativeGetExistingKeys(dataModel_, entityId, componentTypeIds) ?: intArrayOf()
  }

  /** Debug view of one entity: each component it holds, by name, with its attribute ids. */
  class EntityData(private val components: Map<String, List<Int>>) {
    fun getComponents(): Map<String, List<Int>> = components
  }

  fun getEntityData(entityId: Long): EntityData {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val attributes = componentManager.getAttributeInfoMap().map
    return EntityData(
        getComponentIdsForEntity(entityId, componentManager).associate { typeId ->
          (componentManager.getNameByTypeID(typeId) ?: typeId.toString()) to
              attributes.filter { it.key != typeId && it.value.componentId == typeId }.keys.toList()
        })
  }
}
