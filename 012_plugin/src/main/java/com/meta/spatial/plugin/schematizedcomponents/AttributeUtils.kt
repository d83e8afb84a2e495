/*
 * Builds Kotlin source text for generated component classes from an AttributeType plus optional
 * key type, value type and default-value strings. For each attribute a caller can take its import
 * names, a constructor parameter with a default, the delegated property line, its Int id and Data
 * lines, and the names of its storage primitive and registered-type constants. The four count
 * functions report how many int, long, float and object values each type uses. Default strings are
 * checked here, and a malformed one raises IllegalArgumentException naming the bad value. No state
 * is kept; each function works only from its arguments, the attributeTypeToKotlinType lookup and
 * CommonUtils.
 */
package com.meta.spatial.plugin.schematizedcomponents

import java.util.UUID

object AttributeUtils {
  /**
   * generateAttributeRid puts this in front of the attribute id, giving a reference of the form
   * R.id.<class id>_<property id>.
   */
  const val rIdPrefix = "R.id."

  /**
   * Returns fully qualified names to import. The first pair, the Kotlin type and its matching Data
   * class, comes from the attributeTypeToKotlinType lookup. The else-if chain then adds the value
   * classes that generateParamLine's default expressions refer to. For example, POSE adds Vector3
   * and Quaternion because its default builds both. The list is not deduplicated.
   */
  fun generateImports(attributeType: AttributeType, valueType: String?): List<String> {
    val listOfImports = mutableListOf<String>()
    // A type with no entry in the lookup silently skips this pair and gets only the extras below.
    attributeTypeToKotlinType[attributeType]?.let { kotlinType ->
      listOfImports.add("$SPATIAL_CORE.$kotlinType")
      listOfImports.add("$SPATIAL_CORE.${kotlinType}Data")
    }

    if (attributeType == AttributeType.ENTITY) {
      listOfImports.add("$SPATIAL_CORE.Entity")
    } else if (attributeType == AttributeType.UUID) {
      listOfImports.add("java.util.UUID")
    } else if (attributeType == AttributeType.URI) {
      listOfImports.add("android.net.Uri")
    } else if (attributeType == AttributeType.POSE) {
      listOfImports.add("$SPATIAL_CORE.Pose")
      listOfImports.add("$SPATIAL_CORE.Vector3")
      listOfImports.add("$SPATIAL_CORE.Quaternion")
    } else if (attributeType == AttributeType.VECTOR2) {
      listOfImports.add("$SPATIAL_CORE.Vector2")
    } else if (attributeType == AttributeType.VECTOR3) {
      listOfImports.add("$SPATIAL_CORE.Vector3")
    } else if (attributeType == AttributeType.VECTOR4) {
      listOfImports.add("$SPATIAL_CORE.Vector4")
    } else if (attributeType == AttributeType.COLOR4) {
      listOfImports.add("$SPATIAL_CORE.Color4")
    } else if (attributeType == AttributeType.MAP && valueType != null) {
      when (valueType) {
        "Pose" -> listOfImports.add("$SPATIAL_CORE.Pose")
        "UUID" -> listOfImports.add("java.util.UUID")
        "Vector2" -> listOfImports.add("$SPATIAL_CORE.Vector2")
        "Vector3" -> listOfImports.add("$SPATIAL_CORE.Vector3")
        "Vector4" -> listOfImports.add("$SPATIAL_CORE.Vector4")
      }
    }
    return listOfImports
  }

  /**
   * Renders one constructor parameter as "name: Type = default". Most default helpers supply a
   * zero-like literal on null and throw IllegalArgumentException on malformed input. A
   * defaultExpression is used only by STRING and PATH_BY_FILE_PICKER, where it is emitted raw in
   * place of a quoted literal.
   */
  fun generateParamLine(
      paramName: String,
      attributeType: AttributeType,
      defaultValue: String?,
      defaultExpression: String? = null
  ): String? {
    return when (attributeType) {
      AttributeType.INT -> "$paramName: Int = ${getDefaultIntValue(defaultValue)}"
      AttributeType.LONG -> "$paramName: Long = ${getDefaultLongValue(defaultValue)}"
      AttributeType.FLOAT -> "$paramName: Float = ${getDefaultFloatValue(defaultValue)}"
      AttributeType.STRING ->
          if (defaultExpression != null) {
            "$paramName: String = $defaultExpression"
          } else "$paramName: String = \"${getDefaultStringValue(defaultValue)}\""
      AttributeType.BOOLEAN -> "$paramName: Boolean = ${getDefaultBooleanValue(defaultValue)}"
      // The enum helper returns both the type and the default, so this branch writes only the name
      // and the colon.
      AttributeType.ENUM -> "$paramName: ${getDefaultEnumValue(defaultValue)}"
      AttributeType.UUID -> "$paramName: UUID = ${getDefaultUuidValue(defaultValue)}"
      AttributeType.URI -> "$paramName: Uri = ${getDefaultUriValue(defaultValue)}"
      AttributeType.VECTOR2 -> "$paramName: Vector2 = ${generateDefaultVector2(defaultValue)}"
      AttributeType.VECTOR3 -> "$paramName: Vector3 = ${generateDefaultVector3(defaultValue)}"
      AttributeType.VECTOR4 -> "$paramName: Vector4 = ${generateDefaultVector4(defaultValue)}"
      AttributeType.COLOR4 -> "$paramName: Color4 = ${generateDefaultColor4(defaultValue)}"
      AttributeType.POSE -> "$paramName: Pose = ${generateDefaultPose(defaultValue)}"
      // MAP gets no constructor parameter, so callers must handle the null result. Its property
      // line below also takes no default argument.
      AttributeType.MAP -> null
      AttributeType.TIME -> "$paramName: Long = ${getDefaultTimeValue(defaultValue)}"
      // ENTITY ignores defaultValue, and the parameter is always Entity.nullEntity().
      AttributeType.ENTITY -> "$paramName: Entity = Entity.nullEntity()"
      AttributeType.PATH_BY_FILE_PICKER ->
          if (defaultExpression != null) {
            "$paramName: String = $defaultExpression"
          } else "$paramName: String = \"${getDefaultStringValue(defaultValue)}\""
    }
  }

  /**
   * Delegates entirely to CommonUtils.camelToSnakeCase and adds no class prefix, unlike
   * generateAttributeId.
   */
  fun generateAttributeName(propertyName: String): String {
    return "${CommonUtils.camelToSnakeCase(propertyName)}"
  }

  /**
   * Renders "var name by Kind(Class.nameId, this, index, name)". The final argument repeats the
   * property name, which refers to the same-named constructor parameter from generateParamLine.
   * attributeIndex is passed through unchanged.
   */
  fun generateAttributeLine(
      propertyName: String,
      dataPropertyName: String,
      className: String,
      attributeType: AttributeType,
      defaultValue: String,
      keyType: String? = null,
      valueType: String? = null,
      attributeIndex: Int = 0
  ): String {
    val kotlinType = attributeTypeToKotlinType[attributeType]
    return when (attributeType) {
      AttributeType.INT -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.LONG -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.FLOAT -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.STRING -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.BOOLEAN -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.ENUM -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, ${defaultValue.substringBeforeLast(".")}::class.java, $propertyName)"
      }
      AttributeType.UUID -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.URI -> {
        "var $propertyName by $kotlinType(${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.VECTOR2 -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.VECTOR3 -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.VECTOR4 -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.COLOR4 -> {
        "var $propertyName by $kotlinType(${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.POSE -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.MAP -> {
        "var $propertyName by $kotlinType<$keyType, $valueType>(${className}.${propertyName}Id, this, $attributeIndex)"
      }
      AttributeType.TIME -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.ENTITY -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
      AttributeType.PATH_BY_FILE_PICKER -> {
        "var $propertyName by $kotlinType(${className}.${propertyName}Id, this, $attributeIndex, $propertyName)"
      }
    }
  }

  /**
   * Several types share one storage primitive. BOOLEAN and ENUM use INT, COLOR4 uses VECTOR4, and
   * PATH_BY_FILE_PICKER uses STRING. The count functions below give each of these the same counts
   * as the type it shares with.
   */
  fun generateAttributePrimitive(attributeType: AttributeType): String {
    return when (attributeType) {
      AttributeType.INT -> "AttributePrimitive.INT"
      AttributeType.LONG -> "AttributePrimitive.LONG"
      AttributeType.FLOAT -> "AttributePrimitive.FLOAT"
      AttributeType.STRING -> "AttributePrimitive.STRING"
      AttributeType.BOOLEAN -> "AttributePrimitive.INT"
      AttributeType.ENUM -> "AttributePrimitive.INT"
      AttributeType.UUID -> "AttributePrimitive.UUID"
      AttributeType.URI -> "AttributePrimitive.URI"
      AttributeType.VECTOR2 -> "AttributePrimitive.VECTOR2"
      AttributeType.VECTOR3 -> "AttributePrimitive.VECTOR3"
      AttributeType.VECTOR4 -> "AttributePrimitive.VECTOR4"
      AttributeType.COLOR4 -> "AttributePrimitive.VECTOR4"
      AttributeType.POSE -> "AttributePrimitive.POSE"
      AttributeType.MAP -> "AttributePrimitive.MAP"
      AttributeType.TIME -> "AttributePrimitive.TIME"
      AttributeType.ENTITY -> "AttributePrimitive.ENTITY"
      AttributeType.PATH_BY_FILE_PICKER -> "AttributePrimitive.STRING"
    }
  }

  /**
   * The registered type can be finer than the primitive. BOOLEAN and COLOR4 keep their own names
   * here even though they share INT and VECTOR4 storage above, while ENUM still maps to INT and
   * PATH_BY_FILE_PICKER to STRING.
   */
  fun generateRegisteredAttributeType(attributeType: AttributeType): String {
    return when (attributeType) {
      AttributeType.INT -> "RegisteredAttributeType.INT"
      AttributeType.LONG -> "RegisteredAttributeType.LONG"
      AttributeType.FLOAT -> "RegisteredAttributeType.FLOAT"
      AttributeType.STRING -> "RegisteredAttributeType.STRING"
      AttributeType.BOOLEAN -> "RegisteredAttributeType.BOOLEAN"
      AttributeType.ENUM -> "RegisteredAttributeType.INT"
      AttributeType.UUID -> "RegisteredAttributeType.UUID"
      AttributeType.URI -> "RegisteredAttributeType.URI"
      AttributeType.VECTOR2 -> "RegisteredAttributeType.VECTOR2"
      AttributeType.VECTOR3 -> "RegisteredAttributeType.VECTOR3"
      AttributeType.VECTOR4 -> "RegisteredAttributeType.VECTOR4"
      AttributeType.COLOR4 -> "RegisteredAttributeType.COLOR4"
      AttributeType.POSE -> "RegisteredAttributeType.POSE"
      AttributeType.MAP -> "RegisteredAttributeType.MAP"
      AttributeType.TIME -> "RegisteredAttributeType.TIME"
      AttributeType.ENTITY -> "RegisteredAttributeType.ENTITY"
      AttributeType.PATH_BY_FILE_PICKER -> "RegisteredAttributeType.STRING"
    }
  }

  /**
   * Each of the four count functions reports how many values of one kind a type uses. Every type
   * is nonzero in exactly one of the four, so a new AttributeType needs a branch in each. INT,
   * BOOLEAN and ENUM use one int each.
   */
  fun countIntsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.INT -> 1
      AttributeType.LONG -> 0
      AttributeType.FLOAT -> 0
      AttributeType.STRING -> 0
      AttributeType.BOOLEAN -> 1
      AttributeType.ENUM -> 1
      AttributeType.UUID -> 0
      AttributeType.URI -> 0
      AttributeType.VECTOR2 -> 0
      AttributeType.VECTOR3 -> 0
      AttributeType.VECTOR4 -> 0
      AttributeType.COLOR4 -> 0
      AttributeType.POSE -> 0
      AttributeType.MAP -> 0
      AttributeType.TIME -> 0
      AttributeType.ENTITY -> 0
      AttributeType.PATH_BY_FILE_PICKER -> 0
    }
  }

  /**
   * UUID counts as two longs, its two 64-bit halves, which matches the long-pair form its default
   * accepts. TIME and ENTITY each use one long.
   */
  fun countLongsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.INT -> 0
      AttributeType.LONG -> 1
      AttributeType.FLOAT -> 0
      AttributeType.STRING -> 0
      AttributeType.BOOLEAN -> 0
      AttributeType.ENUM -> 0
      AttributeType.UUID -> 2
      AttributeType.URI -> 0
      AttributeType.VECTOR2 -> 0
      AttributeType.VECTOR3 -> 0
      AttributeType.VECTOR4 -> 0
      AttributeType.COLOR4 -> 0
      AttributeType.POSE -> 0
      AttributeType.MAP -> 0
      AttributeType.TIME -> 1
      AttributeType.ENTITY -> 1
      AttributeType.PATH_BY_FILE_PICKER -> 0
    }
  }

  /**
   * These counts equal the number of components the default parsers expect. VECTOR2, VECTOR3 and
   * VECTOR4 take 2, 3 and 4, COLOR4 takes 4, and POSE takes 7: three position values then four
   * Quaternion arguments.
   */
  fun countFloatsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.INT -> 0
      AttributeType.LONG -> 0
      AttributeType.FLOAT -> 1
      AttributeType.STRING -> 0
      AttributeType.BOOLEAN -> 0
      AttributeType.ENUM -> 0
      AttributeType.UUID -> 0
      AttributeType.URI -> 0
      AttributeType.VECTOR2 -> 2
      AttributeType.VECTOR3 -> 3
      AttributeType.VECTOR4 -> 4
      AttributeType.COLOR4 -> 4
      AttributeType.POSE -> 7
      AttributeType.MAP -> 0
      AttributeType.TIME -> 0
      AttributeType.ENTITY -> 0
      AttributeType.PATH_BY_FILE_PICKER -> 0
    }
  }

  /**
   * STRING, URI, MAP and PATH_BY_FILE_PICKER each count one object, and no type counts more than
   * one.
   */
  fun countObjectsFor(attributeType: AttributeType): Int {
    return when (attributeType) {
      AttributeType.INT -> 0
      AttributeType.LONG -> 0
      AttributeType.FLOAT -> 0
      AttributeType.STRING -> 1
      AttributeType.BOOLEAN -> 0
      AttributeType.ENUM -> 0
      AttributeType.UUID -> 0
      AttributeType.URI -> 1
      AttributeType.VECTOR2 -> 0
      AttributeType.VECTOR3 -> 0
      AttributeType.VECTOR4 -> 0
      AttributeType.COLOR4 -> 0
      AttributeType.POSE -> 0
      AttributeType.MAP -> 1
      AttributeType.TIME -> 0
      AttributeType.ENTITY -> 0
      AttributeType.PATH_BY_FILE_PICKER -> 1
    }
  }

  /**
   * Joins the converted class name and property name with an underscore. The class part keeps
   * same-named properties of different components on distinct ids.
   */
  fun generateAttributeId(className: String, propertyName: String): String {
    val snakeCaseComponentClassName = CommonUtils.camelToSnakeCase(className)
    val snakeCasePropertyName = CommonUtils.camelToSnakeCase(propertyName)
    return "${snakeCaseComponentClassName}_${snakeCasePropertyName}"
  }

  fun generateAttributeRid(className: String, propertyName: String): String {
    return "$rIdPrefix${generateAttributeId(className, propertyName)}"
  }

  /**
   * A non-null customId is written verbatim in place of the R.id reference, so it must already be
   * a valid Int expression in the generated code.
   */
  fun generateAttributeIdLine(className: String, propertyName: String, customId: String? = null): String {
    if (customId != null) {
      return "val ${propertyName}Id: Int = $customId"
    }
    return "val ${propertyName}Id: Int = ${generateAttributeRid(className, propertyName)}"
  }

  /**
   * The Data value is built from the nameId val that generateAttributeIdLine emits. For MAP it
   * repeats the key and value type arguments used in generateAttributeLine.
   */
  fun generateAttributeDataLine(
      propertyName: String,
      attributeType: AttributeType,
      keyType: String? = null,
      valueType: String? = null
  ): String {
    if (attributeType == AttributeType.MAP) {
      return "val ${propertyName}Data = ${attributeTypeToKotlinType[attributeType]}Data<$keyType, $valueType>(${propertyName}Id)"
    } else {
      return "val ${propertyName}Data = ${attributeTypeToKotlinType[attributeType]}Data(${propertyName}Id)"
    }
  }

  /**
   * Int, Long, Boolean and Time defaults are emitted as raw source text. Null gives the type's
   * zero literal and an empty string is rejected. Anything else is not parsed, so "5" becomes "=
   * 5".
   */
  private fun getDefaultIntValue(input: String?): String {
    if (input == null) {
      return "0"
    }
    require(!(input == "")) { "Invalid Int defaultValue: $input" }
    return input
  }

  /**
   * Unlike the numeric helpers, this accepts an empty string, which becomes an empty quoted
   * literal. generateParamLine adds the quotes.
   */
  private fun getDefaultStringValue(input: String?): String {
    if (input == null) {
      return ""
    }
    return input
  }

  /**
   * A supplied value is copied unchanged, so it must already read as a Long expression, such as
   * "7L".
   */
  private fun getDefaultLongValue(input: String?): String {
    if (input == null) {
      return "0L"
    }
    require(!(input == "")) { "Invalid Long defaultValue: $input" }
    return input
  }

  /**
   * Non-null input goes through toFloatString, the same routine used for vector, pose and colour
   * components.
   */
  private fun getDefaultFloatValue(input: String?): String {
    if (input == null) {
      return "0.0f"
    }
    require(!(input == "")) { "Invalid Float defaultValue: $input" }
    return toFloatString(input)
  }

  private fun getDefaultBooleanValue(input: String?): String {
    if (input == null) {
      return "false"
    }
    require(!(input == "")) { "Invalid Boolean defaultValue: $input" }
    return input
  }

  private fun getDefaultEnumValue(input: String?): String {
    // An enum parameter has no fallback, so a default value is required.
    require(input != null) { "Invalid Enum defaultValue: $input" }
    // "Mode.FAST" gives "Mode = Mode.FAST", ready to follow the parameter name and colon.
    return "${input.substringBeforeLast(".")} = $input"
  }

  private fun getDefaultTimeValue(input: String?): String {
    if (input == null) {
      return "0L"
    }
    require(!(input == "")) { "Invalid Time defaultValue: $input" }
    return input
  }

  private fun getDefaultUuidValue(input: String?): String {
    // Accepts either a UUID string or a "mostSigBits, leastSigBits" pair of longs.
    if (input == null) {
      // The expression is evaluated in the generated code, so with no default every instance built
      // through that parameter gets its own random UUID.
      return "UUID.randomUUID()"
    }
    if (isValidUUID(input)) {
      return "UUID.fromString(\"$input\")"
    } else if (isValidLongPair(input)) {
      // L or l suffixes are stripped before parsing and an L is put back on each value, so "1L, 2"
      // becomes "UUID(1L, 2L)".
      val (mostSigBits, leastSigBits) =
          input.split(",").map { it.trim().removeSuffix("L").removeSuffix("l").toLong() }
      return "UUID($mostSigBits" + "L, $leastSigBits" + "L)"
    } else {
      throw IllegalArgumentException("Invalid UUID defaultValue: $input")
    }
  }

  private fun isValidUUID(input: String): Boolean {
    return try {
      UUID.fromString(input)
      true
    } catch (e: IllegalArgumentException) {
      false
    }
  }

  /**
   * Requires exactly two comma-separated parts, each a Long after trimming and dropping an L or l
   * suffix. toLong throws NumberFormatException on anything else, and this returns false instead.
   */
  private fun isValidLongPair(input: String): Boolean {
    val parts = input.split(",")
    if (parts.size != 2) return false

    return try {
      parts[0].trim().removeSuffix("L").removeSuffix("l").toLong()
      parts[1].trim().removeSuffix("L").removeSuffix("l").toLong()
      true
    } catch (e: NumberFormatException) {
      false
    }
  }

  private fun getDefaultUriValue(input: String?): String {
    if (input == null) {
      // Null gives Uri.EMPTY. Otherwise parsing is left to Uri.parse in the generated code.
      return "Uri.EMPTY"
    }
    require(isValidURI(input)) { "Invalid URI defaultValue: $input" }
    return "Uri.parse(\"$input\")"
  }

  // Every input is currently accepted as a URI.
  private fun isValidURI(input: String): Boolean {
    return true
  }

  /**
   * Expects seven comma-separated numbers: x, y and z for the Vector3, then the four Quaternion
   * arguments in the given order. Any failure, including a wrong count from parseValues, is
   * rethrown as IllegalArgumentException with the original as its cause.
   */
  private fun generateDefaultPose(defaultValue: String?): String {
    try {
      if (defaultValue == null) {
        return "Pose()"
      } else {
        val values = parseValues(defaultValue, 7)
        return "Pose(Vector3(${values[0]}, ${values[1]}, ${values[2]}), Quaternion(${values[3]}, ${values[4]}, ${values[5]}, ${values[6]}))"
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Pose defaultValue: $defaultValue", e)
    }
  }

  /**
   * Follows the same pattern as generateDefaultPose with two components. Null spells out zero
   * literals rather than calling a no-argument constructor.
   */
  private fun generateDefaultVector2(defaultValue: String?): String {
    try {
      if (defaultValue == null) {
        return "Vector2(0.0f, 0.0f)"
      } else {
        val values = parseValues(defaultValue, 2)
        return "Vector2(${values[0]}, ${values[1]})"
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector2 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultVector3(defaultValue: String?): String {
    try {
      if (defaultValue == null) {
        return "Vector3(0.0f, 0.0f, 0.0f)"
      } else {
        val values = parseValues(defaultValue, 3)
        return "Vector3(${values[0]}, ${values[1]}, ${values[2]})"
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector3 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultVector4(defaultValue: String?): String {
    try {
      if (defaultValue == null) {
        return "Vector4(0.0f, 0.0f, 0.0f, 0.0f)"
      } else {
        val values = parseValues(defaultValue, 4)
        return "Vector4(${values[0]}, ${values[1]}, ${values[2]}, ${values[3]})"
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Vector4 defaultValue: $defaultValue", e)
    }
  }

  private fun generateDefaultColor4(defaultValue: String?): String {

    return try {
      if (defaultValue == null) {
        // Null gives the no-argument Color4(), unlike the vector helpers, which write out zeros.
        return "Color4()"
      } else {
        // Any '#' selects hex parsing, where each channel is divided by 255. Otherwise the four
        // comma-separated components pass through toFloatString with no scaling.
        val isHexValue = defaultValue.contains("#")
        val values =
            if (isHexValue) {
              hexToColor4(defaultValue)
            } else {
              parseValues(defaultValue, 4)
            }
        return "Color4(${values[0]}, ${values[1]}, ${values[2]}, ${values[3]})"
      }
    } catch (e: Exception) {
      throw IllegalArgumentException("Invalid Color4 defaultValue: $defaultValue", e)
    }
  }

  /**
   * Each piece is converted before the count is checked, so a conversion error surfaces before a
   * size mismatch. For example, "1,2" with expectedSize 3 converts both pieces and then throws for
   * the count.
   */
  private fun parseValues(defaultValue: String, expectedSize: Int): List<String> {
    val values = defaultValue.split(",").map { toFloatString(it) }
    if (values.size == expectedSize) {
      return values
    } else throw IllegalArgumentException("Invalid defaultValue: $defaultValue")
  }

  /**
   * Reads each channel as two hex digits at a fixed position after an optional leading '#'. For
   * example, "#FF8000" gives r=255, g=128, b=0 and alpha 255. Input shorter than six digits fails
   * in substring, and generateDefaultColor4 rewraps that failure.
   */
  private fun hexToColor4(hexString: String): List<String> {
    val cleanedHex = hexString.removePrefix("#")

    val r = cleanedHex.substring(0, 2).toInt(16)
    val g = cleanedHex.substring(2, 4).toInt(16)
    val b = cleanedHex.substring(4, 6).toInt(16)

    val a =
        when (cleanedHex.length) {
          // RRGGBB means opaque, so alpha is 255, which becomes 1.0 after scaling. RRGGBBAA takes
          // alpha from the last pair, and any other length throws.
          6 -> 255
          8 -> cleanedHex.substring(6, 8).toInt(16)
          else -> throw IllegalArgumentException("Invalid hex color format: $hexString")
        }

    // Each channel is scaled by 1/255, so 128 becomes about 0.502. The resulting text then passes
    // through toFloatString like a parsed component.
    val red = toFloatString((r / 255f).toString())
    val green = toFloatString((g / 255f).toString())
    val blue = toFloatString((b / 255f).toString())
    val alpha = toFloatString((a / 255f).toString())

    return listOf(red, green, blue, alpha)
  }
}
