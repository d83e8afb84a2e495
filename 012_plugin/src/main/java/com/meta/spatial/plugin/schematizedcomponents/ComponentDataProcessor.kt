package com.meta.spatial.plugin.schematizedcomponents

/**
 * Turns one parsed [ComponentData] into the code lines [ComponentDataWriter] puts together, one
 * entry per attribute in schema order (so each list's index is the attribute's index).
 */
internal class ComponentDataProcessor(componentData: ComponentData) {
  val className: String = componentData.className
  val classDescription: String = componentData.description ?: ""
  val code: String? = componentData.code
  val companionCode: String? = componentData.companionCode
  val extraImports: String? = componentData.imports
  val dependents: Set<String> = componentData.dependents

  private val entries = componentData.attributes.entries.toList()

  val imports: List<String> =
      (listOf("ComponentBase", "ComponentCompanion", "AttributePrimitive", "RegisteredAttributeType")
              .map { "$SPATIAL_CORE.$it" } +
              entries.flatMap { (_, a) -> AttributeUtils.generateImports(a.type, a.valueType) })
          .distinct()

  val params: List<String> =
      entries.mapNotNull { (name, a) ->
        AttributeUtils.generateParamLine(name, a.type, a.defaultValue, a.defaultExpression)
      }

  val attributes: List<String> =
      entries.mapIndexed { index, (name, a) ->
        AttributeUtils.generateAttributeLine(
            name, "${name}Data", className, a.type, a.defaultValue ?: "", a.keyType, a.valueType, index)
      }

  val attributeDescriptions: List<String> = entries.map { (_, a) -> a.description ?: "" }

  val numberOfInts: Int = entries.sumOf { AttributeUtils.countIntsFor(it.value.type) }
  val numberOfLongs: Int = entries.sumOf { AttributeUtils.countLongsFor(it.value.type) }
  val numberOfFloats: Int = entries.sumOf { AttributeUtils.countFloatsFor(it.value.type) }
  val numberOfObjects: Int = entries.sumOf { AttributeUtils.countObjectsFor(it.value.type) }

  /** Attribute names as written in the schema. */
  val attributeKeys: List<String> = entries.map { it.key }

  /** Each attribute's key: its customId when it has one, else its generated R.id. */
  val attributeKeyLines: List<String> =
      entries.map { (name, a) -> a.customId ?: AttributeUtils.generateAttributeRid(className, name) }

  val attributeTypeLines: List<String> =
      entries.map { "${AttributeUtils.generateAttributePrimitive(it.value.type)}.ordinal" }

  val attributeRegisteredAttributeTypeLines: List<String> =
      entries.map { AttributeUtils.generateRegisteredAttributeType(it.value.type) }

  /** Key line -> enum class, for enum attributes (the enum type is the default value's prefix). */
  val attributeEnums: Map<String, String> =
      entries
          .withIndex()
          .filter { it.value.value.type == AttributeType.ENUM }
          .associate {
            attributeKeyLines[it.index] to
                "${(it.value.value.defaultValue ?: "").substringBeforeLast(".")}::class.java"
          }

  val attributeIdLines: List<String> =
      entries.map { (name, a) -> AttributeUtils.generateAttributeIdLine(className, name, a.customId) }

  val attributeDataLines: List<String> =
      entries.map { (name, a) ->
        AttributeUtils.generateAttributeDataLine(name, a.type, a.keyType, a.valueType)
      }

  /** The resource ids to declare: those of attributes without a customId. */
  val attributeIds: List<String> =
      entries.filter { it.value.customId == null }
          .map { AttributeUtils.generateAttributeId(className, it.key) }
}
