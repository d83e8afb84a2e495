// Stand-in for the native side of com.meta.spatial.core.DataModel, DataModel.Companion and
// GlobalLastUpdate: Robolectric shadows that hand every call to the in-memory DataModelStore.
package com.meta.spatial.stubs.engine

import android.os.SystemClock
import com.meta.spatial.core.GetComponentException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric shadows that turn the native calls of DataModel, its Companion and GlobalLastUpdate
 * into calls on the in-memory DataModelStore and GlobalCounter. The Companion creates stores under
 * a handle from Handles.next, and most DataModel calls then look up that store with
 * DataModelStore.of and forward to it. Filter programs live in DataModelStore.filters under their
 * own handles until they are destroyed. Registering the delete callback points the store at the
 * real DataModel's private nativeDeleteCallback, so deletions in the store reach the Kotlin side.
 * A component read throws GetComponentException when the entity lacks the component key, before
 * the store reads anything.
 */
@Implements(className = "com.meta.spatial.core.DataModel\$Companion", isInAndroidSdk = false)
class ShadowDataModelCompanion {
  @Implementation fun nativeCreateDataModel(): Long = nativeCreateDataModelWithClientId(0L)

  @Implementation
  fun nativeCreateDataModelWithClientId(clientId: Long): Long {
    val h = Handles.next()
    DataModelStore.stores[h] = DataModelStore(h, clientId)
    return h
  }

  @Implementation fun nativeGetLocalDataModelTime(): Long = SystemClock.elapsedRealtime()

  @Implementation
  fun nativeDestroyFilterHandle(filterHandle: Long) {
    DataModelStore.filters.remove(filterHandle)
  }
}

@Implements(className = "com.meta.spatial.core.GlobalLastUpdate", isInAndroidSdk = false)
class ShadowGlobalLastUpdate {
  companion object {
    @JvmStatic @Implementation fun nativeIncAndGet(): Long = GlobalCounter.incAndGet()

    @JvmStatic @Implementation fun nativeGetBuffer(): ByteBuffer = GlobalCounter.buffer
  }
}

@Implements(className = "com.meta.spatial.core.DataModel", isInAndroidSdk = false)
class ShadowDataModel {
  @RealObject lateinit var realDataModel: Any

  private fun s(dm: Long) = DataModelStore.of(dm)

  @Implementation
  fun nativeReset(dataModel: Long) {
    s(dataModel).reset()
  }

  @Implementation
  fun nativeDestroy(dataModel: Long) {
    DataModelStore.stores.remove(dataModel)
  }

  @Implementation fun nativeGetClientID(dataModel: Long): Long = s(dataModel).clientId

  @Implementation
  fun nativeGetAllEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray? =
      s(dataModel).allWith(attribute)

  @Implementation
  fun nativeGetChangedEntitiesWithAttribute(dataModel: Long, attribute: Int): LongArray? =
      s(dataModel).changedWith(attribute)

  @Implementation fun nativeGetDeletedEntities(dataModel: Long): LongArray? = s(dataModel).deleted()

  @Implementation
  fun nativeCreateEntity(dataModel: Long): Long =
      s(dataModel).createEntity(DataModelStore.KIND_LOCAL)

  @Implementation
  fun nativeCreateGlobalEntity(dataModel: Long): Long =
      s(dataModel).createEntity(DataModelStore.KIND_GLOBAL)

  @Implementation
  fun nativeCreateNonNetworkedEntity(dataModel: Long): Long =
      s(dataModel).createEntity(DataModelStore.KIND_NON_NETWORKED)

  @Implementation
  fun nativeWillBeDeleted(dataModel: Long, id: Long): Boolean =
      s(dataModel).entities[id]?.deleted == true

  @Implementation
  fun nativeDeleteEntity(dataModel: Long, id: Long) {
    s(dataModel).deleteEntity(id)
  }

  /** The store calls the DataModel's private nativeDeleteCallback(id), as the native side does. */
  @Implementation
  fun nativeRegisterDeleteCallback(dataModel: Long) {
    val target = realDataModel
    val m = target.javaClass.getDeclaredMethod("nativeDeleteCallback", Long::class.javaPrimitiveType)
    m.isAccessible = true
    s(dataModel).deleteCallback = { id -> m.invoke(target, id) }
  }

  @Implementation
  fun nativeIsLocalEntity(dataModel: Long, id: Long): Boolean =
      s(dataModel).entities[id]?.local ?: false

  @Implementation
  fun nativeIsGlobalEntity(dataModel: Long, id: Long): Boolean =
      s(dataModel).entities[id]?.kind == DataModelStore.KIND_GLOBAL

  @Implementation
  fun nativeIsNonNetworkedEntity(dataModel: Long, id: Long): Boolean =
      s(dataModel).entities[id]?.kind == DataModelStore.KIND_NON_NETWORKED

  @Implementation
  fun nativeRemoveKeyValue(dataModel: Long, id: Long, attribute: Int) {
    s(dataModel).removeKeys(id, intArrayOf(attribute))
  }

  @Implementation
  fun nativeRemoveComponent(dataModel: Long, id: Long, componentId: Int, attributeKeys: IntArray) {
    s(dataModel).removeKeys(id, intArrayOf(componentId) + attributeKeys)
  }

  @Implementation
  fun nativeHasKey(dataModel: Long, id: Long, attribute: Int): Boolean =
      s(dataModel).hasKey(id, attribute)

  @Implementation
  fun nativeHasAllKeys(dataModel: Long, id: Long, componentIds: IntArray): Boolean =
      componentIds.all { s(dataModel).hasKey(id, it) }

  @Implementation
  fun nativeGetChangedEntitiesSinceWithRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray,
  ): LongArray? = s(dataModel).changedSinceWithRemoval(sinceVersion, componentIds, null)

  @Implementation
  fun nativeCreateFilterHandle(
      dataModel: Long,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): Long {
    val h = Handles.next()
    if (filterCode != null) {
      DataModelStore.filters[h] =
          FilterProgram(filterCode, filterIntCode, filterLongCode, filterFloatCode, filterStringCode)
    }
    return h
  }

  @Implementation
  fun nativeGetChangedEntitiesSinceWithFilterAndRemoval(
      dataModel: Long,
      sinceVersion: Long,
      componentIds: IntArray,
      filterHandle: Long,
  ): LongArray? =
      s(dataModel)
          .changedSinceWithRemoval(sinceVersion, componentIds, DataModelStore.filters[filterHandle])

  @Implementation
  fun nativeGetExistingKeys(dataModel: Long, id: Long, keysToCheck: IntArray): IntArray? =
      keysToCheck.filter { s(dataModel).hasKey(id, it) }.toIntArray()

  @Implementation
  fun nativeChildrenOfAttrId(dataModel: Long, entityID: Long, typeID: Int): LongArray? =
      s(dataModel).childrenOf(entityID, typeID).toLongArray().orNull()

  @Implementation
  fun nativeFindByPath(
      dataModel: Long,
      startID: Long,
      parentEdgeAttrID: Int,
      nameAttrID: Int,
      segments: Array<String>,
  ): Long = s(dataModel).findByPath(startID, parentEdgeAttrID, nameAttrID, segments)

  @Implementation
  fun nativeSetKeyValueTuple(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>) {
    s(dataModel).setTuple(id, attribute, v)
  }

  @Implementation
  fun nativeSetKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>) {
    s(dataModel).setMap(id, attribute, v)
  }

  @Implementation
  fun nativeSetKeyValueMapValueAt(
      dataModel: Long,
      id: Long,
      attribute: Int,
      key: Any?,
      value: Any?,
  ): Boolean = s(dataModel).setMapValueAt(id, attribute, key, value)

  @Implementation
  fun nativeAddToKeyValueMap(dataModel: Long, id: Long, attribute: Int, v: Array<Any?>) {
    s(dataModel).addToMap(id, attribute, v)
  }

  @Implementation
  fun nativeCheckWriteVersions(
      dataModel: Long,
      id: Long,
      count: Int,
      attributes: IntArray,
      versions: LongArray,
  ): Long {
    var mask = 0L
    for (i in 0 until count) {
      if (s(dataModel).version(attributes[i], id) != versions[i]) mask = mask or (1L shl i)
    }
    return mask
  }

  @Implementation
  fun nativeSetKeyValueComponentData(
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
  ): Long =
      s(dataModel)
          .write(
              id,
              count,
              attributes,
              types,
              floatValues,
              intValues,
              longValues,
              objValues,
              componentID,
              versions,
              changeMask,
          )

  @Implementation
  fun nativeGetKeyValueComponentData(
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
  ): Long {
    val store = s(dataModel)
    if (!store.hasKey(id, componentID)) {
      throw GetComponentException(
          "Entity $id does not have component $componentID",
          componentID,
          id,
      )
    }
    return store.read(
        id,
        count,
        attributes,
        types,
        floatValues,
        intValues,
        longValues,
        objValues,
        componentID,
        versions,
        changedMask,
    )
  }

  @Implementation
  fun nativeGetKeyValueTuple(dataModel: Long, id: Long, attribute: Int): Array<Any?> =
      (s(dataModel).entities[id]?.values?.get(attribute) as? Array<*>)?.let { arrayOf<Any?>(*it) }
          ?: arrayOf()

  @Implementation
  fun nativeGetKeyValueMap(dataModel: Long, id: Long, attribute: Int): Array<Any?> =
      s(dataModel).getMap(id, attribute)

  @Implementation
  fun nativeGetAttributeValueAt(dataModel_: Long, id: Long, attribute: Int, k: Any?): Any? =
      s(dataModel_).valueAt(id, attribute, k)

  @Implementation
  fun nativeRegisterLinkedEntityAttribute(dataModel: Long, attributeID: Int) {
    s(dataModel).linkedAttributes.add(attributeID)
  }

  @Implementation
  fun nativeSetAttributeMetadata(dataModel: Long, attribute: Int, maxLatency: Int, attributeType: Int) {
    s(dataModel).metadata[attribute] = intArrayOf(maxLatency, attributeType)
  }

  @Implementation
  fun nativeRegisterComponentDependent(dataModel: Long, changingComponent: Int, dependent: Int) {
    s(dataModel).registerDependent(changingComponent, dependent)
  }

  @Implementation
  fun nativeQueryChanged(dataModel: Long, anyChanged: IntArray, required: IntArray): LongArray? {
    val st = s(dataModel)
    val changed = anyChanged.flatMap { st.changedWith(it)?.toList() ?: emptyList() }.toSortedSet()
    return changed.filter { id -> required.all { st.hasKey(id, it) } }.toLongArray().orNull()
  }

  @Implementation
  fun nativeQueryAll(dataModel: Long, anyChanged: IntArray, required: IntArray): LongArray? {
    val st = s(dataModel)
    return st.entities.keys
        .filter { id ->
          required.all { st.hasKey(id, it) } &&
              (anyChanged.isEmpty() || anyChanged.any { st.hasKey(id, it) })
        }
        .toLongArray()
        .orNull()
  }

  @Implementation
  fun nativeQueryDSL(
      dataModel: Long,
      code: IntArray,
      sortCode: IntArray?,
      filterCode: IntArray?,
      filterIntCode: IntArray?,
      filterLongCode: LongArray?,
      filterFloatCode: FloatArray?,
      filterStringCode: Array<String>?,
  ): LongArray? =
      s(dataModel)
          .query(
              code,
              sortCode,
              filterCode?.let {
                FilterProgram(it, filterIntCode, filterLongCode, filterFloatCode, filterStringCode)
              },
          )

  @Implementation
  fun nativeBumpComponentVersion(dataModel: Long, entityId: Long, componentId: Int) {
    s(dataModel).bumpComponent(entityId, componentId)
  }

  @Implementation fun nativeGetAttributeWriteCount(dataModel: Long): Int = s(dataModel).attributeWrites

  @Implementation
  fun nativeGetAttributeWriteSkipCount(dataModel: Long): Int = s(dataModel).attributeWriteSkips

  @Implementation fun nativeGetAttributeReadCount(dataModel: Long): Int = s(dataModel).attributeReads

  @Implementation
  fun nativeGetAttributeReadSkipCount(dataModel: Long): Int = s(dataModel).attributeReadSkips

  @Implementation
  fun nativeGetAttributeWriteVersionSkipCount(dataModel: Long): Int =
      s(dataModel).attributeWriteSkips

  @Implementation
  fun nativeGetAttributeReadVersionSkipCount(dataModel: Long): Int = s(dataModel).attributeReadSkips

  @Implementation
  fun nativeGetComponentWriteSkipCount(dataModel: Long): Int = s(dataModel).componentWriteSkips

  @Implementation
  fun nativeResetAttributeCounters(dataModel: Long) {
    val st = s(dataModel)
    st.attributeWrites = 0
    st.attributeWriteSkips = 0
    st.attributeReads = 0
    st.attributeReadSkips = 0
    st.componentWriteSkips = 0
  }

  @Implementation
  fun nativeGetVersionTableBuffer(dataModel: Long, attributeID: Int): ByteBuffer =
      s(dataModel).table(attributeID).buffer

  @Implementation
  fun nativeGetGenerationBuffer(dataModel: Long, attributeID: Int): ByteBuffer =
      s(dataModel).table(attributeID).generation
}
