/*
 * Records each component class with its factory, name and type id, keeps a versioned map from
 * attribute ids and type ids to attribute info, and passes send-rate metadata and dependents to
 * the data model taken from EntityContext. registerComponent needs that data model to exist, and
 * it must run before typeID, getComponentInfo, assertComponent or createInstance are called for a
 * class, because those throw for unregistered classes. The maps are plain mutable maps with no
 * locking.
 */
package com.meta.spatial.core

import android.util.Log
import kotlin.reflect.KClass

/**
 * Registers components and tracks them as they are registered with data model
 * This is the slow thing, don't use it for fast operations.
 */
class ComponentManager() {
  internal val components = mutableMapOf<KClass<*>, ComponentInfo>()

  private val typeIdToClass: MutableMap<Int, KClass<*>> = mutableMapOf<Int, KClass<*>>()
  /**
   * Holds attribute ids and component type ids as keys in the same map; version starts at 0 and
   * goes up by one per completed registerComponent call.
   */
  private val attributeInfoMap_: MutableAttributeInfoMap = MutableAttributeInfoMap(mutableMapOf(), 0)

  fun getAttributeInfoMap(): AttributeInfoMap {
    // Pairs the current map with its current version number.
    return AttributeInfoMap(attributeInfoMap_.map, attributeInfoMap_.version)
  }

  fun registerComponent(
      clazz: KClass<*>,
      name: String,
      sendRate: SendRate,
      companionObjectInstance: ComponentCompanion,
  ) {

    val componentTypeId: Int = companionObjectInstance.id
    val createFuncInstance: () -> ComponentBase = companionObjectInstance.createDefaultInstance

    // Both class maps are filled before the data model check and the attribute-count check, so a
    // call that throws later still leaves the class resolvable by typeID.
    components.put(
        clazz,
        ComponentInfo(
            factory = createFuncInstance,
            name = name,
            typeID = componentTypeId,
            companion = companionObjectInstance,
        ),
    )
    typeIdToClass.put(componentTypeId, clazz)

    val dm = EntityContext.getDataModel() ?: throw IllegalArgumentException("Attempt to register component before DataModel is set up.")

    val attributeKeys: IntArray = companionObjectInstance.attributeKeys()

    var i = 0
    val registeredTypes = companionObjectInstance.attributeTypes()
    val metaList = companionObjectInstance.attributeMetaData()
    val enumClasses: Map<Int, Class<out Enum<*>>> = companionObjectInstance.enumClassesMap()

    // At most 63 keys pass, so 63 attributes register while 64 throw before any attribute is
    // recorded.
    if (attributeKeys.size >= 64) {
        throw IllegalArgumentException("Component '${name}' has ${attributeKeys.size} attributes, " +
            "which exceeds the maximum of 63. Components are limited to 63 attributes because " +
            "change tracking uses a 64-bit bitmask.")
    }

    // Check that all the enum classes are not stripped
    enumClasses.entries.forEach{ (attr, cls) ->
      try {
        // Reading the constants fails if the enum class was stripped; the error is logged and
        // rethrown.
        cls.enumConstants?.get(0)
      } catch (e: Exception) {
        val attrNames = companionObjectInstance.attributeNames()
        
        val attrIndex = attributeKeys.indexOf(attr)
        // Falls back to "unknown" when the enum map names an attribute id that is not among this
        // component's keys.
        val attrName = if (attrIndex >= 0) attrNames[attrIndex] else "unknown"
        Log.e("ComponentManager", "Enum class ${cls.name} attribute ${attrName} is likely minimized, mark @com.meta.spatial.core.DoNotStrip")
        throw e
      }
    }

    for (attr in attributeKeys) { // register attributes first
      // i walks registeredTypes in step with attributeKeys, so the two arrays must be parallel.
      val type = AttributePrimitive.fromIndex(registeredTypes[i++])
      // metaList is indexed by attribute id, not by position; a missing entry becomes INT with the
      // name "null".
      val meta = metaList[attr].let {
        it ?: Pair(RegisteredAttributeType.INT, "null") // Ensure meta is not null
      }
      attributeInfoMap_.map.put(attr, AttributeInfo(meta.first, meta.second, componentTypeId, enumClasses[attr]))

        // Entity and time attributes get the latency even when the send rate is DEFAULT.
        if (type == AttributePrimitive.ENTITY || type == AttributePrimitive.TIME) {
            dm.setAttributeMetadata(
                attr,
                sendRate.latency,
                type,
            )
        }
    }

    // Bump the version of the attribute info map after full component registration
    attributeInfoMap_.map.put(componentTypeId, AttributeInfo(RegisteredAttributeType.INT, name, componentTypeId))
    // The type id shares the map with attribute ids, so an attribute with the same id would be
    // overwritten; the version goes up only after every attribute is stored.
    attributeInfoMap_.version++

    // Set the send rate and type of each attribute.
    if (sendRate != SendRate.DEFAULT) {
      // Every non-entity attribute gets the latency here, so time attributes are set a second time
      // with the same values.
      attributeKeys.forEachIndexed() { index, attr ->
        val type = AttributePrimitive.fromIndex(registeredTypes[index])
        if (type == AttributePrimitive.ENTITY) {
          return@forEachIndexed // skip entity attributes, they are handled separately
        }
        dm.setAttributeMetadata(attr, sendRate.latency, type)
      }

      // The component's own type id also gets the latency, with the DEFAULT primitive.
      dm.setAttributeMetadata(componentTypeId, sendRate.latency, AttributePrimitive.DEFAULT)
    }

    // Dependents are sent on every call, so registering the same component twice registers them
    // again.
    companionObjectInstance.dependents().forEach() {
      dm.registerComponentDependent(componentTypeId, it)
    }
  }

  /**
   * The name is an empty string when the class has no simple name.
   */
  inline fun <reified T : ComponentBase> registerComponent(
      companionObjectInstance: ComponentCompanion,
      sendRate: SendRate = SendRate.DEFAULT,
  ) {
    registerComponent(
        T::class,
        T::class.simpleName ?: "",
        sendRate = sendRate,
        companionObjectInstance = companionObjectInstance,
    )
  }

  @SpatialSDKExperimentalAPI
  fun registerLinkedEntityAttribute(attributeID: Int) {
    val dm = EntityContext.getDataModel() ?: throw IllegalArgumentException("Attempt to register component before DataModel is set up.")
    dm.registerLinkedEntityAttribute(attributeID)
  }

  /** Internal helpers. These are not thread safe. */
  fun getClassByTypeID(typeID: Int): KClass<*>? {
    return typeIdToClass[typeID]
  }

  fun getComponentInfoByTypeID(typeID: Int): ComponentInfo? {
    // Two-step lookup: type id to class, then class to its info; returns null if either step
    // misses.
    var clazz = getClassByTypeID(typeID) ?: return null
    return components[clazz]
  }

  fun getNameByTypeID(typeID: Int): String? {
    return getComponentInfoByTypeID(typeID)?.name
  }

  fun typeID(clazz: KClass<*>): Int {
    // The inner return exits early with the id, so the throw runs only when the class is absent.
    return components[clazz]
        ?.typeID
        ?.let { return it }
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code.",
        )
  }

  fun getComponentInfo(clazz: KClass<*>): ComponentInfo {
    return components[clazz]
        ?.let { return it }
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code.",
        )
  }

  // This creates instances of the class.  const path only.  it sidesteps all Component constructor
  //  activities.
  fun <T : ComponentBase> createInstance(clazz: KClass<*>): Pair<T, Boolean> {
    val componentInfo = getComponentInfo(clazz)
    // The cast to T is unchecked; the false flag matches ComponentPool's "newly made" value.
    return Pair(componentInfo.factory() as T, false)
  }

  fun assertComponent(clazz: KClass<*>) {
    // Like checkComponent, but throws instead of returning false.
    components[clazz]
        ?.let {
          return
        }
        ?: throw IllegalArgumentException(
            "Component class not registered. Please add `componentManager.registerComponent<${clazz.simpleName}>(${clazz.simpleName}.Companion)` to your initialization code.",
        )
  }

  /** Check whether the component is registered and return a boolean. */
  fun checkComponent(clazz: KClass<*>): Boolean {
    return components.containsKey(clazz)
  }
}
