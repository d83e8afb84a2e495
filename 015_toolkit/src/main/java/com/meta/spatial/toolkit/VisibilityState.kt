/*
 * Describes a component with one attribute, `state`, a `VisibilityStateValue` that defaults to
 * `INHERIT`. The property delegates to an `EnumAttribute` at index 0. The companion returns fixed
 * metadata tables for that single attribute: its key id, its INT type, its enum class and its
 * string name "state". All of these must agree on the single key `R.id.visibility_state_state` and
 * on index 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class VisibilityState
@JvmOverloads
constructor(state: VisibilityStateValue = VisibilityStateValue.INHERIT) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching
  // Index 0 here must match what `keyToIndex` returns for `stateId`. The constructor argument
  // becomes the initial value.
  var state: VisibilityStateValue by
      EnumAttribute(stateId, this, 0, VisibilityStateValue::class.java, state)

  companion object : ComponentCompanion {
    override val id: Int = R.id.visibility_state_class

    override val createDefaultInstance: () -> VisibilityState = { VisibilityState() }

    // The entries sum to 1, which matches `attributeCount()`.
    val attributeTypeCounts_ = intArrayOf(1, 0, 0, 0)
    val attributeKeys_ = intArrayOf(R.id.visibility_state_state)
    val attributeTypes_ = intArrayOf(AttributePrimitive.INT.ordinal)
    // Ties the state key to `VisibilityStateValue`; `attributeTypes_` and `attrMetaData_` list the
    // same attribute only as INT.
    val enumClassesMap_ =
        mapOf<Int, java.lang.Class<out Enum<*>>>(
            R.id.visibility_state_state to VisibilityStateValue::class.java
        )
    val keyStringToKeyIntMap_ = mapOf<String, Int>("state" to R.id.visibility_state_state)
    val attrMetaData_ =
        mapOf<Int, Pair<RegisteredAttributeType, String>>(
            R.id.visibility_state_state to Pair(RegisteredAttributeType.INT, "state")
        )
    val attributeNames_: Array<String> = arrayOf("state")

    override fun attributeCount(): Int = 1

    override fun attributeNames(): Array<String> = attributeNames_

    // Gives 0 for the state key and -1 for any other key.
    override fun keyToIndex(key: Int): Int =
        when (key) {
          stateId -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData() = attrMetaData_

    override fun enumClassesMap(): Map<Int, java.lang.Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val stateId: Int = R.id.visibility_state_state

    val stateData = EnumAttributeData(stateId)
  }

  init {
    // The 1 matches `attributeCount()` and the single attribute index used by `state`.
    initLayout(1)
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion
}
