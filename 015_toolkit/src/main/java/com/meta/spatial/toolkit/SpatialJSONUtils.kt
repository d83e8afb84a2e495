/*
 * Converts org.json values into the SDK's math and identifier types. Fixed-length numeric arrays
 * become vectors, colors and quaternions, a {"t","q"} object becomes a Pose, and strings become
 * UUIDs or Uris. Arrays of [key, value] pairs become a HashMap whose element types are chosen by
 * name; every key and value goes through parseMapKeyValue, which reuses the array converters. The
 * array converters return null only for a null input, and a present input with the wrong shape
 * throws.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.util.HashMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@SpatialSDKInternalTestingAPI
object SpatialJSONUtils {
  /**
   * A non-null array must hold exactly two entries or IllegalArgumentException is thrown. Each
   * entry is read as a double and narrowed to Float, so a non-numeric entry makes getDouble throw
   * JSONException.
   */
  fun JSONArrayToVector2OrNull(jsonArray: JSONArray?): Vector2? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 2) {
      throw IllegalArgumentException("Expected vector2 array of length 2 but got ${jsonArray.length()}")
    }
    return Vector2(jsonArray.getDouble(0).toFloat(), jsonArray.getDouble(1).toFloat())
  }

  fun JSONArrayToVector3OrNull(jsonArray: JSONArray?): Vector3? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 3) {
      throw IllegalArgumentException("Expected vector3 array of length 3 but got ${jsonArray.length()}")
    }
    return Vector3(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
    )
  }

  /**
   * Only a null array falls back to default, which is the zero vector unless one is given. An
   * array of the wrong length still throws from JSONArrayToVector3OrNull.
   */
  fun JSONArrayToVector3OrDefault(jsonArray: JSONArray?, default: Vector3 = Vector3(0f)): Vector3 =
      JSONArrayToVector3OrNull(jsonArray) ?: default

  fun JSONArrayToVector4OrNull(jsonArray: JSONArray?): Vector4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected vector4 array of length 4 but got ${jsonArray.length()}")
    }
    return Vector4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat(),
    )
  }

  fun JSONArrayToColor4OrNull(jsonArray: JSONArray?): Color4? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected color4 array of length 4 but got ${jsonArray.length()}")
    }
    return Color4(
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
        jsonArray.getDouble(3).toFloat(),
    )
  }

  /**
   * The JSON order is not the constructor order: element 3 is passed first, then elements 0, 1 and
   * 2, so [a, b, c, d] becomes Quaternion(d, a, b, c).
   */
  fun JSONArrayToQuaternionOrNull(jsonArray: JSONArray?): Quaternion? {
    if (jsonArray == null) {
      return null
    }
    if (jsonArray.length() != 4) {
      throw IllegalArgumentException("Expected quaternion array of length 4 but got ${jsonArray.length()}")
    }
    return Quaternion(
        jsonArray.getDouble(3).toFloat(),
        jsonArray.getDouble(0).toFloat(),
        jsonArray.getDouble(1).toFloat(),
        jsonArray.getDouble(2).toFloat(),
    )
  }

  /**
   * Only a null array uses the no-argument Quaternion() default; a wrong length still throws.
   */
  fun JSONArrayToQuaternionOrDefault(
      jsonArray: JSONArray?,
      default: Quaternion = Quaternion(),
  ): Quaternion = JSONArrayToQuaternionOrNull(jsonArray) ?: default

  /**
   * If "t" or "q" is absent or not an array, optJSONArray gives null and the whole Pose is null
   * rather than partly filled. A present array of the wrong length throws. Example:
   * {"t":[1,2,3],"q":[0,0,0,1]} gives translation (1,2,3) and Quaternion(1,0,0,0) through the
   * reordering above.
   */
  fun JSONObjectToPoseOrNull(jsonObject: JSONObject?): Pose? {
    if (jsonObject == null) {
      return null
    }
    val translation: Vector3 =
        JSONArrayToVector3OrNull(jsonObject.optJSONArray("t")) // Return null if "t" wasn't set, or was null
            ?: return null
    val quaternion: Quaternion =
        JSONArrayToQuaternionOrNull(jsonObject.optJSONArray("q")) // Return null if "q" wasn't set, or was null
            ?: return null
    return Pose(translation, quaternion)
  }

  /**
   * Delegates to convertToUUID, so a malformed string throws instead of returning null.
   */
  fun JSONObjectToUUIDOrNull(value: String): UUID? {
    return convertToUUID(value)
  }

  /**
   * Any exception from Uri.parse is rethrown as IllegalArgumentException, with the original
   * exception as its cause.
   */
  fun JSONObjectToURIOrNull(value: String): Uri? {
    return try {
      Uri.parse(value)
    } catch (e: Exception) {
      throw IllegalArgumentException(e)
    }
  }

  /**
   * Each element must itself be a JSON array with the key at index 0 and the value at index 1,
   * typed by the names parseMapKeyValue accepts. A later pair overwrites an earlier pair with an
   * equal key. Example: [["a",[1,2,3]]] with "String" and "Vector3" gives {"a" -> Vector3(1,2,3)}.
   */
  fun JSONObjectToMapOrNull(jsonArray: JSONArray?, keyType: String, valueType: String): HashMap<Any, Any>? {
    if (jsonArray == null) {
      return null
    }
    val shortStringMap: HashMap<Any, Any> = HashMap<Any, Any>()
    val len = jsonArray.length()
    for (i in 0 until len) {
      val item = jsonArray.getJSONArray(i)
      val key = parseMapKey(item, keyType)
      val value = parseMapValue(item, valueType)
      shortStringMap[key] = value
    }
    return shortStringMap
  }

  /**
   * Tries standard hyphenated UUID text first, then two comma-separated 64-bit halves (most
   * significant first). A half is hex when prefixed "0x", otherwise decimal with an optional
   * trailing "L". Any parse failure becomes IllegalArgumentException. Example: "0x1F, 42L" gives
   * UUID(31, 42). Every failure path throws, so the result is never null.
   */
  fun convertToUUID(str: String): UUID? {
    try {
      return UUID.fromString(str)
    }catch (e: IllegalArgumentException) {
      // Fall back to the "msb,lsb" pair format
    }
    val components = str.trim().split(",")
    if (components.size != 2) {
      throw IllegalArgumentException("${str} is not a valid UUID")
    }
    var msb: Long? = null
    var lsb: Long? = null

    components.forEachIndexed { i, it ->
      val trim = it.trim()
      if (trim.startsWith("0x")) {
        try {
          // toLong(16) is signed, so hex digits whose value exceeds Long.MAX_VALUE throw here
          // instead of wrapping.
          val long = trim.substring(2).toLong(16)
          if (i == 0) {
            msb = long
          } else {
            lsb = long
          }
        } catch (e: NumberFormatException) {
          throw IllegalArgumentException(e)
        }
      } else {
        try {
          val long = trim.removeSuffix("L").toLong()
          if (i == 0) {
            msb = long
          } else {
            lsb = long
          }
        } catch (e: NumberFormatException) {
          throw IllegalArgumentException(e)
        }
      }
    }

    if (msb == null || lsb == null) {
      throw IllegalArgumentException("${str} is not a valid UUID")
    }
    return UUID(msb!!, lsb!!)
  }

  /**
   * Unlike the fixed-size converters, this accepts any length, including zero, and requires a
   * non-null array.
   */
  fun JSONArrayToFloatArray(jsonArray: JSONArray): FloatArray {
    val floatArray = FloatArray(jsonArray.length())
    for (i in 0 until jsonArray.length()) {
      floatArray[i] = jsonArray.getDouble(i).toFloat()
    }
    return floatArray
  }

  fun parseMapValue(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, 1)
  }

  fun parseMapKey(map: JSONArray, type: String): Any {
    return parseMapKeyValue(map, type, 0)
  }

  /**
   * index selects the key (0) or the value (1) of one pair. An unknown type name throws
   * IllegalStateException. A Pose missing "t" or "q" also throws here, because its null result is
   * turned into an exception.
   */
  fun parseMapKeyValue(map: JSONArray, type: String, index: Int): Any =
      when (type) {
        "String" -> map.getString(index)
        "Vector3" -> {
          JSONArrayToVector3OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector3 due to incorrect format")
        }
        "Vector4" -> {
          JSONArrayToVector4OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector4 due to incorrect format")
        }
        "Vector2" -> {
          JSONArrayToVector2OrNull(map.getJSONArray(index))
              ?: throw IllegalStateException("Could not parse Vector2 due to incorrect format")
        }
        "Pose" -> {
          JSONObjectToPoseOrNull(map.getJSONObject(index))
              ?: throw IllegalStateException("Could not parse Pose due to incorrect format")
        }
        "Float" -> {
          map.getDouble(index).toFloat()
        }
        "Long" -> {
          map.getLong(index)
        }
        "Int" -> {
          map.getInt(index)
        }
        else -> throw IllegalStateException("Could not parse Map due to incorrect Type")
      }
}
