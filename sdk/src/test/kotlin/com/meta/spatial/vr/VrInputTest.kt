/*
 * Robolectric tests that start a VrTestApp with VRFeature set to simple-controller input and an
 * MRUKFeature, then advance it a frame at a time. Controller entities are created with an
 * AvatarAttachment name and a Controller component. The buttons helper writes held and changed
 * bits back on them, so the next frames see a press or a release. Two tests go through the running
 * systems: one for snap turning, one for teleporting onto a floor mesh marked with
 * SupportsLocomotion. The third drives an InputStateMachine directly. The app is closed after each
 * test.
 */
package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.mruk.AnchorProceduralMesh
import com.meta.spatial.mruk.AnchorProceduralMeshConfig
import com.meta.spatial.mruk.MRUKFeature
import com.meta.spatial.mruk.MRUKLabel
import com.meta.spatial.mruk.MRUKSpawnMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Material
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VrInputTest {
  /**
   * Assigned only when the feature factory runs, so it must not be read before the activity has
   * registered its features.
   */
  private lateinit var mruk: MRUKFeature
  /**
   * Built as a property initializer, so JUnit's new instance for every test method starts its own
   * app.
   */
  private val app = VrTestApp {
    listOf(VRFeature(it, inputSystemType = VrInputSystemType.SIMPLE_CONTROLLER), MRUKFeature(it, it.systemManager).also { m -> mruk = m })
  }

  @After fun tearDown() = app.close()

  /**
   * state is the bits held now and changed is the bits that changed this frame. A press sets a bit
   * in both; a release clears it from state and keeps it in changed. The edited Controller is
   * stored back with setComponent.
   */
  private fun Entity.buttons(state: Int, changed: Int) =
      setComponent(getComponent<Controller>().apply { buttonState = state; changedButtons = changed })

  @Test
  fun rightThumbstickSnapTurnsTheView() {
    val hand = Entity.create(AvatarAttachment("right_controller"), Controller(isActive = true), Transform())
    app.frames(2)
    val scene = app.activity.getSceneObject()
    // The view rotation before any input, for comparison after the release.
    val start = scene.viewSceneRotation

    // The turn happens when the thumbstick comes back, not when it is pushed.
    hand.buttons(ButtonBits.buttonThumbRR, ButtonBits.buttonThumbRR)
    app.frames(1)
    assertEquals(LocomoteState.Rotating, app.system<LocomotionSystem>().locomoteState)
    assertEquals(start, scene.viewSceneRotation)
    hand.buttons(0, ButtonBits.buttonThumbRR)
    app.frames(1)
    // One snap is 45 degrees: the rotation must be the starting value plus 45.
    assertEquals(start + 45f, scene.viewSceneRotation, 1e-3f)
    assertEquals(LocomoteState.None, app.system<LocomotionSystem>().locomoteState)
  }

  @Test
  fun thumbstickForwardTeleportsOntoTheRoomFloor() {
    mruk.loadSceneFromJsonString(javaClass.getResource("/com/meta/spatial/mruk/room.json")!!.readText(), true)
    // Only the FLOOR label gets a procedural mesh config. With spawn mode NONE, spawnMeshes is
    // called explicitly on the one loaded room and must return exactly one entity with a mesh.
    val floor =
        AnchorProceduralMesh(mruk, mapOf(MRUKLabel.FLOOR to AnchorProceduralMeshConfig(Material(), false)), spawnMode = MRUKSpawnMode.NONE)
            .spawnMeshes(mruk.rooms.single()).single().mesh!!
    floor.setComponent(SupportsLocomotion())
    // The right hand at 1 m pointing 30 degrees down: the arc lands on the floor about 1.4 m ahead.
    val hand = Entity.create(AvatarAttachment("right_controller"), Controller(isActive = true), Transform(Pose(Vector3(0f, 1f, 0f), Quaternion(30f, 0f, 0f))))
    // Two frames before the push, then two frames with the stick held, then one after the release.
    // The view origin is read only after the release.
    app.frames(2)
    hand.buttons(ButtonBits.buttonThumbRU, ButtonBits.buttonThumbRU)
    app.frames(2)
    hand.buttons(0, ButtonBits.buttonThumbRU)
    app.frames(1)
    val origin = app.activity.getSceneObject().viewOrigin
    // The view origin must land at floor height 0 and about 1.36 m along z, within 2 cm.
    assertEquals(0f, origin.y, 1e-3f)
    assertEquals(1.36f, origin.z, 0.02f)
  }

  @Test
  fun hoverPressReleaseOnOneObjectClicksIt() {
    val scene = app.activity.getSceneObject()
    val events = mutableListOf<String>()
    // A unit box centred on the origin, used only as the hit receiver; its listener records each
    // event by name.
    val target = SceneObject(scene, SceneMesh.box(Vector3(-0.5f), Vector3(0.5f), SceneMaterial.custom("unlit", arrayOf())), "target")
    target.addInputListener(
        object : InputListener {
          override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) { events += "hover" }
          override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) { events += "unhover" }
          override fun onClickDown(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) { events += "down" }
          override fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) { events += "click" }
        })
    // A hit on the target's handle, reused for every update in which the ray is on the target.
    val hit = HitInfo(null, target.handle, 0, 0, 1f, Vector3(0f), Vector3(0f, 0f, 1f), Vector2())
    val hand = Entity.create(Controller(isActive = true))
    // The state machine is driven directly with this scene, without going through the app's
    // frames.
    val machine = InputStateMachine().apply { this.scene = scene }
    val trigger = ButtonBits.buttonTriggerR

    // After the entity, the arguments follow the buttons helper: held bits, then changed bits,
    // with the trigger always passed last. Idle on the target gives hover, the press gives down,
    // and the release on the target gives click.
    machine.updateState(hit, hand, 0, 0, trigger)
    machine.updateState(hit, hand, trigger, trigger, trigger)
    machine.updateState(hit, hand, 0, trigger, trigger)
    assertEquals(listOf("hover", "down", "click"), events)

    // Pressed, dragged off and released outside: no click; a press begun off any object never clicks.
    events.clear()
    machine.updateState(hit, hand, 0, 0, trigger)
    machine.updateState(hit, hand, trigger, trigger, trigger)
    // Held while the ray leaves the target: unhover.
    machine.updateState(null, hand, trigger, 0, trigger)
    machine.updateState(null, hand, 0, trigger, trigger)
    // A new press begun while the ray is on no object.
    machine.updateState(null, hand, trigger, trigger, trigger)
    // The ray returns with the trigger still held: hover again. The release on the target that
    // follows must not click, because the press began elsewhere.
    machine.updateState(hit, hand, trigger, 0, trigger)
    machine.updateState(hit, hand, 0, trigger, trigger)
    machine.updateState(hit, hand, 0, 0, trigger)
    assertTrue("click" !in events)
    assertEquals(listOf("hover", "down", "unhover", "hover"), events)

    // Off any object, A held while the trigger is let go is a press and a release in one update; it
    // still returns.
    val other = Entity.create(Controller(isActive = true))
    // No assertion follows: the test only requires this update, for a controller the machine has
    // not seen before, to complete without throwing.
    machine.updateState(null, other, ButtonBits.buttonA, trigger, trigger or ButtonBits.buttonA)
  }
}
