/*
 * Defines a Mesh component with four fields: a mesh URI, a collision mode, a shader override
 * string and a scene override int. Each field is a property delegate that reads and writes
 * attribute storage keyed by an integer resource id. The companion describes these attributes to
 * the component system through parallel tables: attributeKeys_, attributeTypes_, attrMetaData_ and
 * keyStringToKeyIntMap_ must list the same ids with matching types and names. The instance methods
 * return that companion so callers can reach the tables.
 */
package com.meta.spatial.toolkit

import android.net.Uri

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

/**
 * The defaults give an empty URI, LineTest collision, an empty shader override and a scene
 * override of 0, and createDefaultInstance builds its instance from exactly these defaults.
 */
class Mesh(
    mesh: Uri = Uri.EMPTY,
    hittable: MeshCollision = MeshCollision.LineTest,
    defaultShaderOverride: String = "",
    defaultSceneOverride: Int = 0,
) : ComponentBase() {

    override var cachable: Boolean = CB_EnableCaching

    var mesh: Uri by URIAttribute("mesh", meshId, this, mesh)

    /**
     * The enum value is stored as an INT attribute, which matches attributeTypes_ and
     * attrMetaData_, and enumClassesMap_ maps the same id back to MeshCollision.
     */
    var hittable: MeshCollision by
        EnumAttribute("hittable", hittableId, this, MeshCollision::class.java, hittable)

    var defaultShaderOverride: String by
        StringAttribute("defaultShaderOverride", defaultShaderOverrideId, this, defaultShaderOverride)

    var defaultSceneOverride: Int by
        IntAttribute("defaultSceneOverride", defaultSceneOverrideId, this, defaultSceneOverride)

    companion object : ComponentCompanion {
      override val id: Int = R.id.mesh_class
      // These shared URIs are parsed once, when the companion initialises, and callers can assign
      // them to mesh.
      val AXIS_URI: Uri = Uri.parse("mesh://axis")
      val SKYBOX_URI: Uri = Uri.parse("mesh://skybox")

      val attributeTypeCounts_ = intArrayOf(2, 0, 0, 2)

      // The order follows attributeKeys_ entry for entry: the mesh URI, hittable as INT, the
      // shader override as STRING, and the scene override as INT.
      val attributeTypes_ =
          intArrayOf(
              AttributePrimitive.URI.ordinal,
              AttributePrimitive.INT.ordinal,
              AttributePrimitive.STRING.ordinal,
              AttributePrimitive.INT.ordinal,
          )

      override val createDefaultInstance: () -> Mesh = { Mesh() }

      override fun attributeTypeCountAvailable(): Boolean {
        return true
      }

      override fun attributeTypeCounts(): IntArray {
        return attributeTypeCounts_
      }

      override fun attributeKeys(): IntArray {
        return attributeKeys_
      }

      override fun attributeTypes(): IntArray {
        return attributeTypes_
      }

      override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
        return attrMetaData_
      }

      val enumClassesMap_ =
          mapOf<Int, Class<out Enum<*>>>(R.id.mesh_hittable to MeshCollision::class.java)

      override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
        return enumClassesMap_
      }

      // Returns null for any name outside the four attribute names; the lookup is case-sensitive,
      // so "Mesh" with a capital letter also gives null.
      override fun keyStringToKeyIntMap(keyString: String): Int? {
        return keyStringToKeyIntMap_[keyString]
      }

      val keyStringToKeyIntMap_ =
          mapOf(
              "mesh" to R.id.mesh_mesh,
              "hittable" to R.id.mesh_hittable,
              "defaultShaderOverride" to R.id.mesh_default_shader_override,
              "defaultSceneOverride" to R.id.mesh_default_scene_override,
          )

      val attributeKeys_ =
          intArrayOf(
              R.id.mesh_mesh,
              R.id.mesh_hittable,
              R.id.mesh_default_shader_override,
              R.id.mesh_default_scene_override,
          )

      val attrMetaData_ =
          mapOf(
              R.id.mesh_mesh to Pair(RegisteredAttributeType.URI, "mesh"),
              R.id.mesh_hittable to Pair(RegisteredAttributeType.INT, "hittable"),
              R.id.mesh_default_shader_override to
                  Pair(RegisteredAttributeType.STRING, "defaultShaderOverride"),
              R.id.mesh_default_scene_override to
                  Pair(RegisteredAttributeType.INT, "defaultSceneOverride"),
          )

      // The instance's delegates use these ids, and they equal the entries of attributeKeys_.
      val meshId = R.id.mesh_mesh
      val hittableId = R.id.mesh_hittable
      val defaultShaderOverrideId = R.id.mesh_default_shader_override
      val defaultSceneOverrideId = R.id.mesh_default_scene_override

      val meshData = URIAttributeData(meshId)
      val hittableData = EnumAttributeData(hittableId)
      val defaultShaderOverrideData = StringAttributeData(defaultShaderOverrideId)
      val defaultSceneOverrideData = IntAttributeData(defaultSceneOverrideId)
    }

    override fun typeID(): Int {
      return id
    }

    override fun companion(): ComponentCompanion {
      return Companion
    }

    /**
     * Returns Companion just as companion() does, so here it never yields null.
     */
    override fun companionUnsafe(): ComponentCompanion? {
      return Companion
    }
  }
