package com.meta.spatial.plugin.components

import com.google.devtools.ksp.symbol.KSTypeReference

// Reference for types that are used in Components fields. Used to serialize
// TypeSchema attribute fields
data class TypeSchemaInfo(
    val attributeType: String,
    val innerTypes: List<String>?
) {
  companion object {
    // Create a Nullable TypeSchemaInfo instance from a KSTypeReference if the type reference is a
    // valid Aether type or enum and its inner types are Aether types
    fun createNullable(typeReference: KSTypeReference): TypeSchemaInfo? {
      val type = typeReference.resolve()
      val innerTypes = type.arguments
      // Types without a qualified name, such as local or anonymous ones, are rejected.
      val qualifiedName = type.declaration.qualifiedName?.asString() ?: return null

      if (!validateTypeIsAetherTypeOrEnum(qualifiedName)) return null
      if (!ConstantAetherDataUtils.validateInnerTypesAreAetherTypes(innerTypes)) return null
      // Runs only after both checks pass, so a rejected field never marks an enum as used.
      registerAsUsedIfEnumType(qualifiedName)

      val mappedType = ConstantAetherDataUtils.getOrDefaultShortHandType(qualifiedName)

      // With no type arguments this stays null, not an empty list.
      val mappedInnerTypes =
          if (innerTypes.isEmpty()) {
            null
          } else {
            innerTypes.map {
              // These `!!` and getValue calls depend on the inner-type check above having passed.
              // getValue throws if a name is not in the map.
              val qualifiedTypeName = it.type!!.resolve().declaration.qualifiedName!!.asString()
              AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.getValue(qualifiedTypeName)
            }
          }

      return TypeSchemaInfo(mappedType, mappedInnerTypes)
    }

    private fun validateTypeIsAetherTypeOrEnum(qualifiedName: String): Boolean {
      // Aether Attributes and enums are the only valid fields
      return AETHER_ATTRIBUTE_TYPES_TO_SHORT_HAND.containsKey(qualifiedName) ||
          ComponentProcessor.enumsMap.containsKey(qualifiedName)
    }

    private fun registerAsUsedIfEnumType(qualifiedName: String) {
      // If Type is a enum, we need to add the enum to the used enums set
      if (ComponentProcessor.enumsMap.containsKey(qualifiedName)) {
        // The containsKey check above means the lookup returns a value.
        ComponentProcessor.componentUsedEnums.add(ComponentProcessor.enumsMap[qualifiedName]!!)
      }
    }
  }
}
