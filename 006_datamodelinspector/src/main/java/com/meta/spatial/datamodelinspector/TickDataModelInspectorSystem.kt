package com.meta.spatial.datamodelinspector

import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Mesh
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

@DoNotStripNative
public class TickDataModelInspectorSystem(
    public val spatial: SpatialInterface,
    public val componentManager: ComponentManager
) : SystemBase() {

  // Scene objects that already have the selection listener, so a Panel or Mesh change on the same
  // scene object does not add a second one (two would toggle the selection back).
  private val listenedSceneObjects = Collections.newSetFromMap(WeakHashMap<SceneObject, Boolean>())

  private fun attachListeners() {
    // Only entities whose Panel or Mesh changed since the last tick are matched, so a listener is
    // added when an entity's Panel or Mesh changes.
    for (entity in Query.where { changed(Panel.id).or(changed(Mesh.id)) }.eval()) {
      val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)
      // The scene object may be null or not yet ready; the listener is added once the future
      // completes.
      sceneObject?.thenAccept { so ->
        if (!listenedSceneObjects.add(so)) {
          return@thenAccept
        }
        so.addInputListener(
            object : InputListener {
              override public fun onClickDown(
                  receiver: SceneObject,
                  hitInfo: HitInfo,
                  sourceOfInput: Entity
              ) {
                toggleEntitySelection(entity.id)
                return
              }
            })
      }
    }
  }

  /** Toggles the selection of the given entity in the native inspector */
  public fun toggleEntitySelection(entityId: Long) {
    nativeToggleEntitySelection(entityId)
  }

  // Get the attributeInfoMap and create a JSON string keyed by the attribute index
  // Each entry contains the AttributeType ordinal, attribute name and component ID
  // If the attribute has an enum class, its constant names are added as enumMap
  public fun convertMapToJsonString(): String {
    val attributeInfoMap = componentManager.getAttributeInfoMap().map
    val jsonObject = JSONObject()

    for ((attributeIndex, attributeInfo) in attributeInfoMap) {
      val jsonObj = JSONObject()
      // The ordinal is stored, so reordering the AttributeType constants changes every exported
      // type value.
      jsonObj.put("type", attributeInfo.type.ordinal.toString())
      jsonObj.put("name", attributeInfo.name)
      jsonObj.put("cmpID", attributeInfo.componentId.toString())
      if (attributeInfo.enumClass != null) {
        val enumJSONArray = JSONArray()
        @Suppress("UNCHECKED_CAST")
        with(attributeInfo.enumClass as Class<out Enum<*>>) {
          // enumConstants lists constants in declaration order, so enumMap positions match
          // ordinals.
          for (enumValue in enumConstants) {
            enumJSONArray.put(enumValue.name)
          }
        }
        jsonObj.put("enumMap", enumJSONArray)
      }
      // Output shape example: {"3":{"type":"1","name":"x","cmpID":"7"}}; all values are strings.
      jsonObject.put(attributeIndex.toString(), jsonObj)
    }
    return jsonObject.toString()
  }

  override public fun execute() {
    attachListeners()
    nativeTick(componentManager.getAttributeInfoMap().version)
  }

  override public fun destroy() {
    nativeDestroy()
    super.destroy()
  }

  private external fun nativeDestroy()

  private external fun nativeTick(attributeInfoMapVersion: Int)

  private external fun nativeToggleEntitySelection(entityId: Long)
}
