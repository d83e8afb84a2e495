/*
 * Declares the physics component for an entity and keeps each setting in attribute delegates keyed
 * by resource ids. The companion object describes that schema for the component system: parallel
 * key and primitive-type arrays, the enum class for `state`, a name-to-id map and per-key
 * metadata. `density` and `friction` are computed views over the stored `densityInternal` and
 * `frictionInternal` fields. `applyMaterial` writes restitution, density and friction through
 * those views, so density depends on the shape and dimensions already set.
 */
package com.meta.spatial.physics

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector3Attribute
import com.meta.spatial.core.Vector3AttributeData
import kotlin.math.pow

class Physics(
    linearVelocity: Vector3 = Vector3(0f, 0f, 0f),
    angularVelocity: Vector3 = Vector3(0f, 0f, 0f),
    dimensions: Vector3 = Vector3(0.5f, 0.5f, 0.5f),
    shape: String = "box",
    densityInternal: Float = 1.0f,
    applyForce: Vector3 = Vector3(0f, 0f, 0f),
    restitution: Float = 0.2f,
    frictionInternal: Vector3 = Vector3(0.5f, 0f, 0f),
    state: PhysicsState = PhysicsState.DYNAMIC
): ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

/**
 * Each property reads and writes through its delegate under the given name and id; the constructor
 * arguments are only the starting values.
 */
var linearVelocity: Vector3 by Vector3Attribute("linearVelocity", Physics.linearVelocityId, this, linearVelocity)
var angularVelocity: Vector3 by Vector3Attribute("angularVelocity", Physics.angularVelocityId, this, angularVelocity)
var dimensions: Vector3 by Vector3Attribute("dimensions", Physics.dimensionsId, this, dimensions)
var shape: String by StringAttribute("shape", Physics.shapeId, this, shape)
var densityInternal: Float by FloatAttribute("densityInternal", Physics.densityInternalId, this, densityInternal)
var applyForce: Vector3 by Vector3Attribute("applyForce", Physics.applyForceId, this, applyForce)
var restitution: Float by FloatAttribute("restitution", Physics.restitutionId, this, restitution)
var frictionInternal: Vector3 by Vector3Attribute("frictionInternal", Physics.frictionInternalId, this, frictionInternal)
/**
 * The enum is handed to its delegate with its class so it can be stored under the INT primitive
 * listed in `attributeTypes_`.
 */
var state: PhysicsState by EnumAttribute("state", Physics.stateId, this, PhysicsState::class.java, state)


    override fun typeID(): Int = Physics.typeId

  override fun companion(): ComponentCompanion {
    return Companion
  }

  override fun companionUnsafe(): ComponentCompanion? {
    return Physics.Companion
  }


  companion object: ComponentCompanion {
     private val typeId = R.id.physics_class
     override val id: Int get() = typeId
     val attributeTypeCounts_ = intArrayOf(1, 0, 17, 1)
        override fun attributeTypeCountAvailable(): Boolean = true
        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
     /**
      * The entries follow the same order as `attributeTypes_`, so index i of both arrays describes
      * one attribute.
      */
     val attributeKeys_ = intArrayOf(R.id.physics_linear_velocity, R.id.physics_angular_velocity, R.id.physics_dimensions, R.id.physics_shape, R.id.physics_density_internal, R.id.physics_apply_force, R.id.physics_restitution, R.id.physics_friction_internal, R.id.physics_state)
    override fun attributeKeys(): IntArray {
      return attributeKeys_
    }
     val attributeTypes_ = intArrayOf(AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.STRING.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.FLOAT.ordinal, AttributePrimitive.VECTOR3.ordinal, AttributePrimitive.INT.ordinal)
    override fun attributeTypes(): IntArray {
      return attributeTypes_
    }
     /**
      * Only `state` needs an enum class here, because it is the only enum-backed attribute.
      */
     val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(R.id.physics_state to PhysicsState::class.java)
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
     val keyStringToKeyIntMap_ = mapOf<String, Int>("linearVelocity" to R.id.physics_linear_velocity, "angularVelocity" to R.id.physics_angular_velocity, "dimensions" to R.id.physics_dimensions, "shape" to R.id.physics_shape, "densityInternal" to R.id.physics_density_internal, "applyForce" to R.id.physics_apply_force, "restitution" to R.id.physics_restitution, "frictionInternal" to R.id.physics_friction_internal, "state" to R.id.physics_state)
    /**
     * Returns null for a name that is not one of the nine keys in the map above.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
     val attrMetaData_ = mapOf<Int, Pair<RegisteredAttributeType, String>>(R.id.physics_linear_velocity to Pair(RegisteredAttributeType.VECTOR3, "linearVelocity"), R.id.physics_angular_velocity to Pair(RegisteredAttributeType.VECTOR3, "angularVelocity"), R.id.physics_dimensions to Pair(RegisteredAttributeType.VECTOR3, "dimensions"), R.id.physics_shape to Pair(RegisteredAttributeType.STRING, "shape"), R.id.physics_density_internal to Pair(RegisteredAttributeType.FLOAT, "densityInternal"), R.id.physics_apply_force to Pair(RegisteredAttributeType.VECTOR3, "applyForce"), R.id.physics_restitution to Pair(RegisteredAttributeType.FLOAT, "restitution"), R.id.physics_friction_internal to Pair(RegisteredAttributeType.VECTOR3, "frictionInternal"), R.id.physics_state to Pair(RegisteredAttributeType.INT, "state"))
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

              /**
               * Builds an instance with every constructor default: a 0.5 box, density 1,
               * restitution 0.2, sliding friction 0.5, dynamic.
               */
              override val createDefaultInstance: () -> Physics = {
        Physics()
      }

    /**
     * These ids are the same resource ids the property delegates above use.
     */
    val linearVelocityId = R.id.physics_linear_velocity
    val angularVelocityId = R.id.physics_angular_velocity
    val dimensionsId = R.id.physics_dimensions
    val shapeId = R.id.physics_shape
    val densityInternalId = R.id.physics_density_internal
    val applyForceId = R.id.physics_apply_force
    val restitutionId = R.id.physics_restitution
    val frictionInternalId = R.id.physics_friction_internal
    val stateId = R.id.physics_state

    val linearVelocityData = Vector3AttributeData(linearVelocityId)
    val angularVelocityData = Vector3AttributeData(angularVelocityId)
    val dimensionsData = Vector3AttributeData(dimensionsId)
    val shapeData = StringAttributeData(shapeId)
    val densityInternalData = FloatAttributeData(densityInternalId)
    val applyForceData = Vector3AttributeData(applyForceId)
    val restitutionData = FloatAttributeData(restitutionId)
    val frictionInternalData = Vector3AttributeData(frictionInternalId)
    val stateData = EnumAttributeData(stateId) }

  /**
   * The stored value is density multiplied by volume, and the getter divides it back out. With
   * default dimensions on a box, volume is 8·0.5·0.5·0.5 = 1, so density equals `densityInternal`.
   * If the dimensions become 1,1,1 afterwards, volume is 8 and the same stored 1 reads as density
   * 0.125. A box with a zero dimension has volume 0, so the float division gives an infinite or
   * NaN result.
   */
  var density: Float
    get() = densityInternal / volume
    set(value) {
      // Uses the volume at the moment of the call, so set `shape` and `dimensions` before
      // `density`. For example, setting density 2 on a unit-dimension box stores 16.
      densityInternal = value * volume
    }
  var friction: FrictionObject
    get() {
      // The stored vector is read once so that all three components come from the same value.
      val frictionVector = frictionInternal
      return FrictionObject(frictionVector.x, frictionVector.y, frictionVector.z)
    }
    set(value) {
      // The x, y and z components hold sliding, rolling and spinning friction, so the default
      // (0.5, 0, 0) means sliding friction 0.5 only.
      frictionInternal = Vector3(value.slidingFriction, value.rollingFriction, value.spinningFriction)
    }

  /**
   * Returns the same component so that calls can be chained. Density is set via its setter, so the
   * current shape and dimensions decide what is stored.
   */
  fun applyMaterial(material: PhysicsMaterial): Physics {
    restitution = material.restitution
    density = material.density
    friction = material.friction
    return this
  }
  private val volume: Float
    get() {
      if (shape == "box") {
        // Dimensions act as half-extents, so the full box is twice each value on every axis.
        return 8 * dimensions.x * dimensions.y * dimensions.z
      } else if (shape == "sphere") {
        // Only `dimensions.x` counts, as the radius; radius 0.5 gives 4/3·π·0.125 ≈ 0.524.
        return (4 / 3f) * Math.PI.toFloat() * dimensions.x.pow(3)
      }
      // Shapes without a volume formula use a volume of 1.
      return 1f
    }
}
