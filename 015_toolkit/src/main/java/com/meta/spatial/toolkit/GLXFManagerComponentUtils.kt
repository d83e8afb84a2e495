/*
 * Builds spatial components from the JSON of one GLXF node. It reads the component map under
 * extras.meta_spatial.components, loads each component class by name through reflection and
 * creates it with the ComponentManager held by EntityContext. It then decodes each attribute by
 * its declared type string and writes it into the component data slot named by its keyString. A
 * Panel "panel" string and an Animated "startTime" are handled before the general path. Entity
 * references are queued in GLXFEntityManager instead of being set. Enum values are checked against
 * the live enum class, and format errors surface as exceptions that abort the node.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.util.UUID
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GLXFManagerComponentUtils {
  private const val TAG = "GLXFManagerComponentUtils"

  /**
   * Gives the primitive that a data slot must have for each GLXF type string. Boolean is stored as
   * INT, Color4 as VECTOR4 and PathByFilePicker as STRING. Type strings missing from this map,
   * such as enum names or "Int?", skip the compatibility check in parseAndSetComponentAttribute.
   */
  private val GLXF_ATTRIBUTE_TYPE_MAP: Map<String, AttributePrimitive> =
      mapOf(
          "Int" to AttributePrimitive.INT,
          "Float" to AttributePrimitive.FLOAT,
          "Long" to AttributePrimitive.LONG,
          "String" to AttributePrimitive.STRING,
          "Boolean" to AttributePrimitive.INT,
          "Vector2" to AttributePrimitive.VECTOR2,
          "Vector3" to AttributePrimitive.VECTOR3,
          "Vector4" to AttributePrimitive.VECTOR4,
          "Color4" to AttributePrimitive.VECTOR4,
          "Pose" to AttributePrimitive.POSE,
          "UUID" to AttributePrimitive.UUID,
          "ExperimentalMap" to AttributePrimitive.MAP,
          "Entity" to AttributePrimitive.ENTITY,
          "URI" to AttributePrimitive.URI,
          "Time" to AttributePrimitive.TIME,
          "PathByFilePicker" to AttributePrimitive.STRING)

  /**
   * A missing extras, meta_spatial or components object yields an empty set. Each key under
   * components is treated as a class name, for example {"com.x.MyComp": {"speed": {...}}}.
   * Exceptions thrown while building a component are not caught here, so one bad component stops
   * the whole node.
   */
  fun getComponentsFromGLXFNode(nodeJson: JSONObject, context: Context): Set<ComponentBase> {
    val extras: JSONObject = nodeJson.optJSONObject("extras") ?: return setOf()
    val aetherObj = extras.optJSONObject("meta_spatial") ?: return setOf()
    val jsonComponents = aetherObj.optJSONObject("components") ?: return setOf()
    val components = mutableSetOf<ComponentBase>()
    val componentKeys = jsonComponents.keys()
    while (componentKeys.hasNext()) {
      val componentName = componentKeys.next()
      // getJSONObject throws JSONException if the entry is not an object, and that exception
      // escapes unwrapped.
      val componentInfo = jsonComponents.getJSONObject(componentName)
      val component = createComponent(componentName, componentInfo, context)
      if (component != null) {
        components.add(component)
      }
    }
    return components
  }

  private fun createComponent(
      componentClass: String,
      componentAttributes: JSONObject,
      context: Context,
  ): ComponentBase? {
    // Requires the ComponentManager to be associated with EntityContext before any GLXF node is
    // loaded.
    val componentManager = EntityContext.getComponentManager() ?: throw IllegalStateException(
      "ComponentManager is not associated with EntityContext when trying to load $componentClass"
    )
    val component = createComponentInstance(componentClass, componentManager)

    // Check if the component is actually created
    if (component.first != null) {
      val attributeKeys = componentAttributes.keys()
      while (attributeKeys.hasNext()) {
        val attributeName = attributeKeys.next()
        // This read happens outside the attribute parser's try block, so a non-object attribute
        // entry raises a raw JSONException.
        val attributeInfo = componentAttributes.getJSONObject(attributeName)
        parseAndSetComponentAttribute(component.first!!, attributeName, attributeInfo, context)
      }
    }
    return component.first
  }

  private fun parseAndSetComponentAttribute(
      component: ComponentBase,
      attributeName: String,
      jsonAttribute: JSONObject,
      context: Context,
  ) {
    // Checks run in a fixed order: a type and a keyString must be present, then the Panel and
    // Animated special cases, then the slot-type compatibility check, then the dispatch on type.
    // Any JSONException raised in between is rethrown as IllegalArgumentException.
    try {
      val attributeType = getAttributeType(jsonAttribute)

      if (attributeType.type.isNullOrEmpty()) {
        throw RuntimeException("No type found for attribute $attributeName")
      }

      // The JSON key is only used in messages. keyString names the real data slot, and optString
      // returns "" when it is absent, which the empty check rejects.
      val attributeID = jsonAttribute.optString("keyString")
      if (attributeID.isNullOrEmpty()) {
        throw RuntimeException("No resource ID found for attribute $attributeName")
      }

      // panel registration has a unique edge case
      if (
          component::class.qualifiedName == "com.meta.spatial.toolkit.Panel" &&
              attributeName == "panel" &&
              attributeType.type == "String"
      ) {
        // Here the value is a resource reference such as "@layout/main". It is stored as the int
        // id resolved from it, not as the string.
        val stringValue = jsonAttribute.getString("value")
        val resourceID: Int = resourceIDStringToInt(stringValue, context)
        component.setComponentDataValue(attributeID, resourceID)
        return
      }

      // Runs before the compatibility check, so the Animated startTime is stored without comparing
      // its declared type.
      if (handleSpecialTimeCase(component, jsonAttribute, attributeID, attributeName, attributeType)) {
        return
      }

      val componentAttributeType = component.getComponentDataAttributeType(attributeID)
      val glxfAttributeType = GLXF_ATTRIBUTE_TYPE_MAP[attributeType.type]

      // Throws only when the component has the slot and the JSON type is mapped. For example,
      // "Float" sent to a STRING slot throws, while "Boolean" sent to an INT slot passes. A
      // keyString the component lacks skips this check, and the value is still written.
      if (
          component.hasComponentData(attributeID) &&
              glxfAttributeType != null &&
              glxfAttributeType != componentAttributeType
      ) {
        throw IllegalArgumentException(
            "The JSON attribute \"$attributeName\" for component ${component::class.qualifiedName} " +
                "is of type: $componentAttributeType, which is not compatible with the input's type: " +
                attributeType.type
        )
      }

      when (attributeType.type) {
        "ExperimentalMap" -> {
          // The map arrives as a JSON array. Its "keyType" and "valueType" strings are required,
          // and getString throws if either is missing, which the outer catch wraps.
          val mapJSON = jsonAttribute.getJSONArray("value")
          val keyType = getMapKeyType(jsonAttribute)
          val valueType = getMapValueType(jsonAttribute)
          component.setComponentDataValue(attributeID, getMap(mapJSON, keyType.type!!, valueType.type!!))
        }
        "Int?" -> throw IllegalArgumentException("Unsupported attribute type: Int?")
        "Boolean" -> {
          val isValueTrue = jsonAttribute.getBoolean("value")
          // Booleans become 1 or 0 to fit the INT slot that the type map expects.
          if (isValueTrue)
              component.setComponentDataValue(attributeID, 1)
              else component.setComponentDataValue(attributeID, 0)
        }
        "Vector2" -> {
          val jsonArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector2(jsonArray))
        }
        "Vector3" -> {
          val jsonArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector3(jsonArray))
        }
        "Vector4" -> {
          val jsonArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector4(jsonArray))
        }
        "Color4" -> {
          val jsonArray = jsonAttribute.getJSONArray("value")
          // Color4 is parsed with the Vector4 reader, which matches its VECTOR4 entry in the type
          // map.
          component.setComponentDataValue(attributeID, getVector4(jsonArray))
        }
        "Pose" -> {
          val jsonObject = jsonAttribute.getJSONObject("value")
          component.setComponentDataValue(attributeID, getPose(jsonObject))
        }
        "UUID" -> {
          val uuidStr = jsonAttribute.getString("value")
          component.setComponentDataValue(attributeID, getUUID(uuidStr))
        }
        "Entity" -> {
          // Entity attributes are not written by this method. The component, keyString and
          // referenced id string are appended to GLXFEntityManager.entityAttributeReferenceList,
          // so the slot stays as created until that list is consumed.
          GLXFEntityManager.entityAttributeReferenceList.add(
              GLXFEntityManager.EntityAttributeReference(
                  component = component,
                  attributeID = attributeID,
                  referencedEntityId = jsonAttribute.getString("value")))
        }
        "URI" -> {
          val uriString = jsonAttribute.getString("value")
          component.setComponentDataValue(attributeID, getURI(uriString))
        }
        "Int" -> component.setComponentDataValue(attributeID, jsonAttribute.getInt("value"))
        "Float" ->
            component.setComponentDataValue(attributeID, jsonAttribute.getDouble("value").toFloat())
        "Long" -> component.setComponentDataValue(attributeID, jsonAttribute.getLong("value"))
        "Time" -> component.setComponentDataValue(attributeID, jsonAttribute.getLong("value"))
        "String",
        "PathByFilePicker" -> {
          val stringValue = jsonAttribute.getString("value")
          component.setComponentDataValue(attributeID, stringValue)
        }
        else -> {
          // Any other type string is taken to be an enum name, and it is accepted only if the
          // component reports an enum class for this keyString. The ordinal is stored as an Int
          // after verification.
          if (!isEnum(attributeID, component)) {
            throw IllegalArgumentException(
                "Error parsing JSON attribute \"$attributeName\". " +
                    "Unsupported attribute type: ${attributeType.type} " +
                    "for component ${component::class.qualifiedName}. " +
                    "JSON object: $jsonAttribute")
          }
          verifyEnumValue(attributeType.type, attributeID, jsonAttribute, component)
          component.setComponentDataValue(attributeID, jsonAttribute.getInt("value"))
        }
      }
    } catch (e: JSONException) {
      // The original JSONException is kept as the cause.
      throw IllegalArgumentException(
          "Error parsing JSON attribute \"$attributeName\" for component ${component::class.qualifiedName}. " +
              "The type and value of the JSON object: $jsonAttribute don't match",
          e)
    }
  }

  private fun isEnum(attributeID: String, component: ComponentBase): Boolean {
    return component.getEnumClass(attributeID) != null
  }

  /**
   * Needs both "value" (the ordinal) and "alias" (the constant name). The RuntimeExceptions thrown
   * here are not JSONExceptions, so they pass through the caller's catch unwrapped.
   */
  private fun verifyEnumValue(
      type: String,
      attributeID: String,
      jsonAttribute: JSONObject,
      component: ComponentBase
  ) {
    val enumValueOrdinal = jsonAttribute.getInt("value")
    val enumValueName = jsonAttribute.getString("alias")
    val enumClass = component.getEnumClass(attributeID)
    if (enumClass == null) {
      throw RuntimeException(
          "Could not find enum class $type using keyString ID $attributeID"
      )
    }
    val enumClassName = enumClass.simpleName
    val enumClassQualifiedName = enumClass.name
    // Either the simple or the fully qualified enum class name may match the type string.
    if (enumClassName != type && enumClassQualifiedName != type) {
      throw RuntimeException(
          "Enum class name $enumClassName does not match type $type. " +
              "Skipping this attribute. Please update and export in Spatial Editor")
    }
    val enumValues = enumClass.enumConstants
    // Constants are visited in declaration order, and the first constant that matches only the
    // name or only the ordinal throws. With enum {A, B} and alias "B" at ordinal 0, constant A
    // matches the ordinal first, so it reports the ordinal conflict. With alias "C" at ordinal 5,
    // nothing matches and the loop falls through to the final throw.
    for (enumConstant in enumValues) {
      if (enumConstant.name == enumValueName && enumConstant.ordinal == enumValueOrdinal) {
        // valid enum value
        return
      }
      if (enumConstant.name == enumValueName)
          throw RuntimeException(
              "Enum alias ${enumConstant.name} was provided with ordinal $enumValueOrdinal " +
                  "but it is actually ${enumConstant.ordinal}. " +
                  "Skipping this attribute. Please update and export in Spatial Editor")

      if (enumConstant.ordinal == enumValueOrdinal)
          throw RuntimeException(
              "Enum alias $enumValueName was provided with ordinal $enumValueOrdinal, " +
                  "but ${enumConstant.name} has ordinal $enumValueOrdinal. " +
                  "Skipping this attribute. Please update and export in Spatial Editor")
    }
    throw RuntimeException(
        "Could not find enum value for $enumValueName with ordinal $enumValueOrdinal. " +
            "Skipping this attribute. Please update and export in Spatial Editor")
  }

  /**
   * Class.forName needs the full JVM class name taken from the JSON key. checkComponent runs
   * before createInstance. Any failure, such as an unknown class, is rethrown keeping only the
   * original message.
   */
  private fun createComponentInstance(
      componentClass: String,
      componentManager: ComponentManager
  ): Pair<ComponentBase, Boolean> {
    try {
      val c: Class<*> = Class.forName(componentClass)
      @Suppress("UNCHECKED_CAST")
      val kClass: KClass<ComponentBase> = c.kotlin as KClass<ComponentBase>
      componentManager.checkComponent(kClass)
      return componentManager.createInstance(kClass)
    } catch (e: Exception) {
      throw RuntimeException(
          "Could not create spatial component $componentClass. Error message: " + e.message)
    }
  }

  /**
   * Each of these readers delegates to SpatialJSONUtils and turns a null result into
   * IllegalStateException. That exception is not a JSONException, so the attribute parser lets it
   * propagate unwrapped.
   */
  private fun getVector2(jsonArray: JSONArray): Vector2 {
    val vector2 = SpatialJSONUtils.JSONArrayToVector2OrNull(jsonArray)
    return vector2 ?: throw IllegalStateException("Could not parse Vector2 due to incorrect format")
  }

  private fun getVector3(jsonArray: JSONArray): Vector3 {
    val vec3 = SpatialJSONUtils.JSONArrayToVector3OrNull(jsonArray)
    return vec3 ?: throw IllegalStateException("Could not parse Vector3 due to incorrect format")
  }

  private fun getVector4(jsonArray: JSONArray): Vector4 {
    val vec4 = SpatialJSONUtils.JSONArrayToVector4OrNull(jsonArray)
    return vec4 ?: throw IllegalStateException("Could not parse Vector4 due to incorrect format")
  }

  private fun getColor4(jsonArray: JSONArray): Color4 {
    val color4 = SpatialJSONUtils.JSONArrayToColor4OrNull(jsonArray)
    return color4 ?: throw IllegalStateException("Could not parse Color4 due to incorrect format")
  }

  private fun getPose(jsonObject: JSONObject): Pose {
    val pose = SpatialJSONUtils.JSONObjectToPoseOrNull(jsonObject)
    return pose ?: throw IllegalStateException("Could not parse Pose due to incorrect format")
  }

  private fun getUUID(value: String): UUID {
    val uuid = SpatialJSONUtils.JSONObjectToUUIDOrNull(value)
    return uuid ?: throw IllegalStateException("Could not parse UUID due to incorrect format")
  }

  private fun getURI(value: String): Uri {
    val uri = SpatialJSONUtils.JSONObjectToURIOrNull(value)
    return uri ?: throw IllegalStateException("Could not parse URI due to incorrect format")
  }

  /**
   * The key and value type strings are passed through exactly as written in the JSON.
   */
  private fun getMap(jsonObject: JSONArray, keyType: String, valueType: String): HashMap<Any, Any> {
    val map = SpatialJSONUtils.JSONObjectToMapOrNull(
        jsonObject,
        keyType,
        valueType)
    return map ?: throw IllegalStateException("Could not parse Map due to incorrect format")
  }

  private fun getMapKeyType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    return GLXFAttributeTypeReference(jsonAttribute.getString("keyType"))
  }

  private fun getMapValueType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    return GLXFAttributeTypeReference(jsonAttribute.getString("valueType"))
  }

  private fun getAttributeID(jsonAttribute: JSONObject, component: ComponentBase): Int {
    val attributeName = jsonAttribute.getString("keyString")
    return component.getComponentDataKey(attributeName) ?: 0
  }

  /**
   * optString gives "" for a missing type, which the caller rejects as empty.
   */
  private fun getAttributeType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    return GLXFAttributeTypeReference(jsonAttribute.optString("type"))
  }

  private fun resourceIDStringToInt(resourceId: String, context: Context): Int {
    // resourceId string is in the format @{resourceType}/{resourceName} e.g. @string/app_name
    val resourceIDString = if (resourceId.startsWith('@')) resourceId.substring(1) else resourceId
    val resourceIDParts = resourceIDString.split("/")
    if (resourceIDParts.size != 2) {
      throw IllegalArgumentException("Resource ID $resourceId is not in the correct format")
    }
    val resourceType = resourceIDParts[0]
    val resourceName = resourceIDParts[1]
    val resourceIdInt =
        context.resources.getIdentifier(resourceName, resourceType, context.packageName)
    // getIdentifier returns 0 when no such resource exists.
    if (resourceIdInt == 0) {
      throw IllegalArgumentException("Resource ID $resourceId is not found")
    }
    return resourceIdInt
  }

  /**
   * Returns true when it has written the attribute, telling the caller to stop. Only the component
   * class and attribute name are tested, and the declared type is ignored.
   */
  private fun handleSpecialTimeCase(
      component: ComponentBase,
      jsonAttribute: JSONObject,
      attributeID: String,
      attributeName: String,
      attributeType: GLXFAttributeTypeReference,
  ): Boolean {
    if (
        component::class.qualifiedName == "com.meta.spatial.toolkit.Animated" &&
            attributeName == "startTime"
    ) {
      // Read once per attribute at load time. An authored value of 500 with a clock of 1,000,000
      // ms stores 1,000,500.
      val localSystemTime = System.currentTimeMillis()
      // The authored start time is an offset from the local system time at load
      component.setComponentDataValue(
          attributeID,
          jsonAttribute.getLong("value") + localSystemTime)
      return true
    }
    return false
  }
}
