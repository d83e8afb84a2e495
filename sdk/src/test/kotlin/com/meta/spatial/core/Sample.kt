/*
 * Defines Sample, a test component with one attribute of each kind, and EcsTest, the base that
 * gives every test a fresh DataModel and ComponentManager. The companion's keys and types arrays
 * are matched by index, so an entry added to one belongs at the same place in the other. EcsTest
 * publishes both managers through EntityContext before each test and clears them afterwards. This
 * way Entity.create and getComponent within a test reach that test's store.
 */
package com.meta.spatial.core

import android.net.Uri
import java.util.UUID

enum class SampleMode {
  OFF,
  ON,
  AUTO,
}

/** A component with one attribute of every kind, in the form the components of the SDK take. */
class Sample(
    i: Int = 0,
    l: Long = 0L,
    f: Float = 0f,
    b: Boolean = false,
    s: String = "",
    u: UUID = UUID(0L, 0L),
    v2: Vector2 = Vector2(0f, 0f),
    v3: Vector3 = Vector3(0f),
    v4: Vector4 = Vector4(0f),
    c4: Color4 = Color4(0f, 0f, 0f, 0f),
    p: Pose = Pose(),
    e: Entity = Entity.nullEntity(),
    t: Long = 0L,
    uri: Uri = Uri.EMPTY,
    mode: SampleMode = SampleMode.OFF,
) : ComponentBase() {
  var i by IntAttribute("i", I, this, i)
  var l by LongAttribute("l", L, this, l)
  var f by FloatAttribute("f", F, this, f)
  var b by BooleanAttribute("b", B, this, b)
  var s by StringAttribute("s", S, this, s)
  var u by UUIDAttribute("u", U, this, u)
  var v2 by Vector2Attribute("v2", V2, this, v2)
  var v3 by Vector3Attribute("v3", V3, this, v3)
  var v4 by Vector4Attribute("v4", V4, this, v4)
  var c4 by Color4Attribute("c4", C4, this, c4)
  var p by PoseAttribute("p", P, this, p)
  var e by EntityAttribute("e", E, this, e)
  var t by TimeAttribute("t", T, this, t)
  var uri by URIAttribute("uri", URI, this, uri)
  var mode by EnumAttribute("mode", MODE, this, SampleMode::class.java, mode)
  val map by ExperimentalMapAttribute<String, Int>("map", MAP, this)

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    const val I = 0x7f7f0001
    const val L = I + 1
    const val F = I + 2
    const val B = I + 3
    const val S = I + 4
    const val U = I + 5
    const val V2 = I + 6
    const val V3 = I + 7
    const val V4 = I + 8
    const val C4 = I + 9
    const val P = I + 10
    const val E = I + 11
    const val T = I + 12
    const val URI = I + 13
    const val MODE = I + 14
    const val MAP = I + 15
    override val id = I + 100

    private val keys = intArrayOf(I, L, F, B, S, U, V2, V3, V4, C4, P, E, T, URI, MODE, MAP)
    /**
     * Read by index against keys. Boolean and the enum MODE are stored as INT, and Color4 as
     * VECTOR4.
     */
    private val types =
        listOf("INT", "LONG", "FLOAT", "INT", "STRING", "UUID", "VECTOR2", "VECTOR3", "VECTOR4",
                "VECTOR4", "POSE", "ENTITY", "TIME", "URI", "INT", "MAP")
            .map { AttributePrimitive.valueOf(it).ordinal }
            .toIntArray()

    override fun attributeKeys() = keys

    override fun attributeTypes() = types

    // int, long, float, object slots
    override fun attributeTypeCounts() = intArrayOf(3, 5, 21, 3)

    override fun attributeTypeCountAvailable() = true

    override fun attributeMetaData() =
        keys.indices.associate { keys[it] to Pair(RegisteredAttributeType.INT, "a$it") }

    /**
     * MODE is the only attribute given an enum class, SampleMode.
     */
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = mapOf(MODE to SampleMode::class.java)

    override val createDefaultInstance: () -> ComponentBase = { Sample() }

    /**
     * Handles keyed by attribute that the query tests pass to by() in filters and sorts.
     */
    val iData = IntAttributeData(I)
    val fData = FloatAttributeData(F)
    val sData = StringAttributeData(S)
    val uData = UUIDAttributeData(U)
    val v3Data = Vector3AttributeData(V3)
    val pData = PoseAttributeData(P)
    val eData = EntityAttributeData(E)
    val mapData = ExperimentalMapAttributeData<String, Int>(MAP)
  }
}

/** A data model and component manager joined through EntityContext, as VrActivity joins them. */
open class EcsTest {
  lateinit var dm: DataModel

  @org.junit.Before
  fun setUpEcs() {
    dm = DataModel.create()
    val cm = ComponentManager()
    // Both providers are lambdas, so they return whatever dm and cm hold at the time of the call.
    EntityContext.getDataModel = { dm }
    EntityContext.getComponentManager = { cm }
    cm.registerComponent<Sample>(Sample.Companion)
  }

  @org.junit.After
  fun tearDownEcs() {
    dm.destroy()
    // Reset to null after destroy, so that nothing later reaches the destroyed store through
    // EntityContext.
    EntityContext.getDataModel = { null }
    EntityContext.getComponentManager = { null }
  }

  /** A fresh read from the store, past the component pool. */
  fun read(e: Entity): Sample {
    // Callers change the returned copy and pass it to setComponent, so it must hold the stored
    // values, not a pooled instance.
    dm.clearPools()
    return e.getComponent<Sample>()
  }
}
