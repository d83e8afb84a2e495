/*
 * Drives the native interaction SDK each frame and turns its pointer events into scene input. The
 * first execute finds the SceneObjectSystem, unregisters the toolkit's grab systems, initialises
 * the native side and pushes the current settings. Because sceneObjectSystem doubles as the
 * initialised flag, the property setters only store values until then. Each later frame updates
 * changed panels, ticks the native side and keeps per-controller hover/select/scroll counts and
 * per-entity grab counts. It then notifies global and per-entity observers, forwards events to
 * scene objects and reports controllers that hover nothing. External controller input handlers can
 * suspend all of this per-frame work, and they are told which controllers ISDK used.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.GrabbableFollowableSystem
import com.meta.spatial.toolkit.GrabbableSystem
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import java.util.concurrent.atomic.AtomicLong

class IsdkSystem(val api: IsdkSystemNativeApi = IsdkSystemNativeApi()) : SystemBase() {

  /** Scene pointer distance passed to the native ISDK. Must be positive. */
  var scenePointerDistance = 5f
    set(distance) {
      // Zero and negative values throw IllegalArgumentException before anything is stored, so the
      // stored distance is always positive.
      require(distance > 0) { "Scene pointer distance must be positive" }
      field = distance

      // Before the first execute the value is only stored, and initialisation in execute pushes
      // it, so setting it early is not lost.
      if (isInitialized()) {
        api.setScenePointerDistance(field)
      }
    }

  /** Enable or disable the ISDK debug tools. */
  var debugToolsEnabled = false
    set(value) {
      field = value

      if (isInitialized()) {
        api.enableDebugTools(value)
      }
    }

  @Deprecated(
      "This method is deprecated and will be removed in a future release. Use " +
          "debugToolsEnabled field instead.")
  /**
   * Goes through the debugToolsEnabled setter, so the same store-until-initialised rule applies.
   */
  fun enableDebugTools(enable: Boolean) {
    debugToolsEnabled = enable
  }

  /** Enable or disable the ISDK transformers. */
  var transformersEnabled = true
    set(value) {
      field = value

      // Same deferral as the other setters: the native call happens only once execute has
      // initialised the system.
      if (isInitialized()) {
        api.enableTransformers(value)
      }
    }

  /**
   * Wall-clock time of the previous tick in milliseconds; 0 means no tick has run yet.
   */
  private var lastTimeMillis: Long = 0
  /**
   * Set once in execute; isInitialized reads only this field.
   */
  private var sceneObjectSystem: SceneObjectSystem? = null

  /**
   * Counts rise on Hover/Select and fall on Unhover/Unselect, so a positive value is the number of
   * interactions still open for one controller; scroll-typed selects count in scrollCount instead
   * of selectCount.
   */
  private data class ControllerUseInfo(
      var hoverCount: Int = 0,
      var selectCount: Int = 0,
      var scrollCount: Int = 0
  )

  /** Tracks the current hover, select and scroll counts of each controller. */
  private val controllerUseCountMap = mutableMapOf<Entity, ControllerUseInfo>()
  /**
   * Open grab selects per hit entity; entries at zero or below are dropped after every grab event,
   * so only currently grabbed entities remain.
   */
  private val grabEntityCountMap = mutableMapOf<Entity, Int>()
  /**
   * Called for every event that has a hit entity, before the per-entity observers.
   */
  private val observers = mutableListOf<(PointerEvent) -> Unit>()
  private val externalControllerInputHandlers = mutableListOf<ExternalControllerInputHandler>()

  /**
   * Both fields are needed to find and remove exactly one registration.
   */
  data class InteractableObserverHandle(val id: Long, val entityId: Long)

  private data class ObserverEntry(val id: Long, val observer: (PointerEvent) -> Unit)

  /**
   * Keyed by entity id; an entity may hold several observers, told apart by their unique ids.
   */
  private val interactableObserverMap = mutableMapOf<Long, MutableList<ObserverEntry>>()
  /**
   * Shared across all entities; incrementAndGet makes the first id 1.
   */
  private val observerIdCounter = AtomicLong(0)
  /**
   * Looked up lazily on first use and reset by destroy.
   */
  private var panelSegmentTypeDecoratorId: Long? = null
  /**
   * Pairs of (hit entity id, source controller id) that are currently hovering a panel handle
   * area.
   */
  private val panelHandleHoverTracking = mutableSetOf<Pair<Long, Long>>()

  private fun isInitialized(): Boolean {
    return sceneObjectSystem != null
  }

  /**
   * Bit layout of PointerEvent.pointerType: bit 0 is the left hand, bit 1 the right hand.
   */
  private object PointerTypeBits {
    const val LEFT = 1
    const val RIGHT = 2

    // InteractionEventSourceBehavior bits start at bit 2
    val COLLIDER_HOVER_CONTACT_ACTUATE = 1 shl (2 + InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE.ordinal)
    /**
     * Each behaviour's bit is 1 shl (ordinal + 2); for example, ordinal 0 gives 4 and ordinal 1
     * gives 8.
     */
    val COLLIDER_HOVER_SIGNAL_ACTUATE = 1 shl (2 + InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE.ordinal)
    val FAR_FIELD_HOVER_SIGNAL_ACTUATE = 1 shl (2 + InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal)
    val SIGNAL_HOVER_SIGNAL_ACTUATE = 1 shl (2 + InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE.ordinal)
    val IMPLICIT_HOVER_SIGNAL_ACTUATE = 1 shl (2 + InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE.ordinal)

    // bit 16
    const val CURSOR_DISABLED = 1 shl (16)
  }

  override fun execute() {
    if (!isInitialized()) {
      // Runs once, because after this assignment isInitialized is true.
      sceneObjectSystem = systemManager.findSystem(SceneObjectSystem::class)

      // Unregister the toolkit's Grabbable and GrabbableFollowable systems.
      systemManager.unregisterSystem(GrabbableSystem::class)
      systemManager.unregisterSystem(GrabbableFollowableSystem::class)

      // Must run before the calls below, which push values that the setters stored while the
      // system was uninitialised.
      api.init(getScene().handle)

      // Set current system state in isdk manager
      api.enableDebugTools(debugToolsEnabled)
      api.enableTransformers(transformersEnabled)
      api.setScenePointerDistance(scenePointerDistance)
    }

    // If any handler reports its controllers in use, the whole frame is skipped, including the
    // tick. lastTimeMillis is not updated either, so the next dt covers the skipped time.
    for (externalControllerInputHandler in externalControllerInputHandlers) {
      if (externalControllerInputHandler.areControllersInUse()) {
        return
      }
    }

    // A missing data model also skips the frame before the timestamp update.
    val dataModel = EntityContext.getDataModel() ?: return

    val now = System.currentTimeMillis()
    // On the first tick this simulates one elapsed millisecond, so dt is 0.001 s rather than the
    // whole epoch time.
    if (lastTimeMillis == 0L) {
      lastTimeMillis = now - 1
    }
    // For example, now = 10016 ms after a previous 10000 ms gives timeSeconds 10.016 and dtSeconds
    // 0.016.
    val timeSeconds = now * 0.001
    val dtSeconds = (now - lastTimeMillis) * 0.001
    lastTimeMillis = now

    // Runs before the tick, so panels changed since the last frame are updated first.
    updatePanelData()

    // A null result means there are no events to process this frame.
    val result = api.tick(dataModel.handle, dtSeconds, timeSeconds)
    result?.forEach { event ->
      val controllerInfo = controllerUseCountMap.getOrDefault(event.source, ControllerUseInfo())
      // Captured before the update so that emitInputEvents can tell select transitions apart.
      val oldSelectCount = controllerInfo.selectCount
      // Update use count map, each event triggers one use update
      if (event.type == PointerEventType.Hover.id) {
        controllerInfo.hoverCount += 1
      } else if (event.type == PointerEventType.Unhover.id) {
        controllerInfo.hoverCount -= 1
      } else if (event.type == PointerEventType.Select.id) {
        // Scroll selects are kept out of selectCount, so they never synthesise trigger bits in
        // emitInputEvents.
        if (event.semanticType == SemanticType.Scroll.id) {
          controllerInfo.scrollCount += 1
        } else {
          controllerInfo.selectCount += 1
        }
      } else if (event.type == PointerEventType.Unselect.id) {
        if (event.semanticType == SemanticType.Scroll.id) {
          controllerInfo.scrollCount -= 1
        } else {
          controllerInfo.selectCount -= 1
        }
      }

      controllerUseCountMap[event.source] = controllerInfo

      // Only grab-typed events with a hit entity change grab counts; two controllers grabbing one
      // entity give 2, and the entry stays until both release.
      if (event.semanticType == SemanticType.Grab.id) {
        if (event.type == PointerEventType.Select.id) {
          event.hitInfo.entity?.let { entity ->
            grabEntityCountMap[entity] = grabEntityCountMap.getOrDefault(entity, 0) + 1
          }
        } else if (event.type == PointerEventType.Unselect.id) {
          event.hitInfo.entity?.let {
            grabEntityCountMap[it] = grabEntityCountMap.getOrDefault(event.hitInfo.entity, 0) - 1
          }
        }
        // Drops entries at zero, and negative ones left by an Unselect with no matching Select.
        grabEntityCountMap.entries.removeIf { it.value <= 0 }
      }

      // Events without a hit entity only update counts; they reach no observer and no scene
      // object.
      if (event.hitInfo.entity != null) {
        emitInputEvents(event, oldSelectCount, controllerInfo.selectCount)
      }
    }

    // Update whether or not controller inputs have been used by ISDK
    for (entity in controllerUseCountMap.keys) {
      val useCount = controllerUseCountMap.getOrDefault(entity, ControllerUseInfo())
      // Only open selects or scrolls mark a controller as used, and a hover alone does not; this
      // loop only ever reports true.
      if (useCount.selectCount > 0 || useCount.scrollCount > 0) {
        for (handler in externalControllerInputHandlers) {
          handler.setControllerInputResult(entity, true)
        }
      }
    }

    // Send no-hit events for active controllers that had no hover hits this frame
    val controllersWithoutHits =
        Query.where { has(Controller.id) }.filter {
          // This matches every local, active controller; the hoverCount check below picks out
          // those with nothing hovered.
          isLocal().and(by(Controller.isActiveData).isEqualTo(true))
        }

    for (entity in controllersWithoutHits.eval()) {
      val componentManager = EntityContext.getComponentManager()!!
      val typeID = componentManager.typeID(Controller::class)
      val controller =
          entity.tryReadIntoComponent(
              entity.dataModel
                  .getOrCreatePool(Controller::class)
                  .borrow(entity.id),
              typeID) as Controller?
      val controllerInfo = controllerUseCountMap.getOrDefault(entity, ControllerUseInfo())
      // A hoverCount of 0 means every Hover from this controller has had its Unhover, so ISDK has
      // no target under it.
      if (controller != null && controllerInfo.hoverCount == 0) {
        // No hover hits for this controller
        val buttonState = controller.buttonState
        val changedButtons = controller.changedButtons
        // Hands the scene the raw controller button bits for a controller that points at nothing.
        getScene().onNoIntersectionInput(entity, changedButtons, buttonState)
      }
      controller?.recycle()
    }
  }

  /**
   * Drops per-entity observers and the handle-hover pairs where the entity was the hit target;
   * pairs where it was the source stay.
   */
  override fun delete(entity: Entity) {
    interactableObserverMap.remove(entity.id)
    // Clean up panel handle tracking for this entity
    panelHandleHoverTracking.removeAll { it.first == entity.id }
  }

  private fun emitInputEvents(event: PointerEvent, oldSelectCount: Int, newSelectCount: Int) {
    // Observers are notified first, even when the event is not forwarded to a scene object below.
    notifyObservers(event)

    val entity = event.hitInfo.entity!!
    // getNow(null) does not wait, so while a scene object is still being created the event reaches
    // observers only.
    val sceneObject = sceneObjectSystem!!.getSceneObject(entity)
    val so = sceneObject?.getNow(null)
    if (so == null) {
      return
    }

    // Events on panel handle areas are not forwarded to the scene object.
    if (shouldSkipPanelHandleEvent(event)) {
      return
    }

    // Forward the pointer event to the scene object.
    so.onPointerEvent(event.hitInfo, event.type, event.source, event.scrollInfo, event.semanticType)

    // Read the controller's button state
    val controllerEntity = event.source
    // Reads the source controller's component through a pooled instance, which is recycled after
    // use.
    val componentManager = EntityContext.getComponentManager()!!
    val typeID = componentManager.typeID(Controller::class)
    val componentData =
        controllerEntity.tryReadIntoComponent(
            controllerEntity.dataModel
                .getOrCreatePool(Controller::class)
                .borrow(controllerEntity.id),
            typeID) as Controller?
    if (componentData != null) {
      var buttonState = componentData.buttonState
      var changedButtons = componentData.changedButtons

      // When the controller reports no buttons but ISDK selects are open, as a pinch would
      // produce, a trigger state is synthesised from the change in select count.
      if (buttonState == 0 && changedButtons == 0 && (oldSelectCount > 0 || newSelectCount > 0)) {
        // If the pointer has neither hand bit, the result is 0, so no button bits are set.
        val hand = getHandForPointerEvent(event)
        val selectButton =
            when (hand) {
              Hand.LEFT -> ButtonBits.buttonTriggerL
              Hand.RIGHT -> ButtonBits.buttonTriggerR
              else -> 0
            }

        // A change from 0 to 1 reports the trigger as both pressed and changed.
        if (oldSelectCount == 0 && newSelectCount > 0) {
          buttonState = selectButton
          changedButtons = selectButton
        } else if (oldSelectCount > 0 && newSelectCount == 0) {
          // A change from 1 to 0 sets only the changed bit, which reports a release with the
          // button up.
          changedButtons = selectButton
        } else if (oldSelectCount > 0 && newSelectCount > 0) {
          // Still selected, for example 1 to 2, or 1 to 1 on a hover event: held, with no changed
          // bit.
          buttonState = selectButton
        }
      }

      // Runs for every forwarded event with a readable controller, whether the buttons are real or
      // synthesised.
      getScene().onInput(event.hitInfo, event.source, changedButtons, buttonState)
      componentData.recycle()
    }
  }

  fun registerObserver(observer: (PointerEvent) -> Unit) {
    observers.add(observer)
  }

  /**
   * This is public, so calling it directly reaches observers without forwarding to any scene
   * object.
   */
  fun notifyObservers(event: PointerEvent) {
    for (observer in observers) {
      observer(event)
    }

    event.hitInfo.entity?.let { entity ->
      interactableObserverMap[entity.id]?.let { list ->
        for (entry in list) {
          entry.observer(event)
        }
      }
    }
  }

  fun registerInteractableObserver(
      entity: Entity,
      observer: (PointerEvent) -> Unit
  ): InteractableObserverHandle {
    val id = observerIdCounter.incrementAndGet()
    // getOrPut creates an entity's list on its first registration.
    interactableObserverMap.getOrPut(entity.id) { mutableListOf() }.add(ObserverEntry(id, observer))
    return InteractableObserverHandle(id, entity.id)
  }

  fun unregisterInteractableObserver(handle: InteractableObserverHandle) {
    // Removing an entity's last observer leaves an empty list until delete or
    // clearInteractableObservers runs.
    interactableObserverMap[handle.entityId]?.removeIf { it.id == handle.id }
  }

  fun registerExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    externalControllerInputHandlers.add(handler)
  }

  fun unregisterExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    externalControllerInputHandlers.removeIf { it == handler }
  }

  fun clearInteractableObservers(entity: Entity) {
    interactableObserverMap.remove(entity.id)
  }

  override fun getDependencies(): SystemDependencies? {
    return SystemDependencies()
  }

  // Util functions for consumer use

  fun getHandForPointerEvent(pointerEvent: PointerEvent): Hand? {
    val pointerType = pointerEvent.pointerType
    // Left is checked first, so a pointerType with both bits, such as 3, maps to LEFT; with
    // neither bit set the result is null.
    return if ((pointerType and PointerTypeBits.LEFT) == PointerTypeBits.LEFT) Hand.LEFT
    else if ((pointerType and PointerTypeBits.RIGHT) == PointerTypeBits.RIGHT) Hand.RIGHT else null
  }

  fun getInteractionEventSourceBehavior(
      pointerEvent: PointerEvent
  ): InteractionEventSourceBehavior? {
    val pointerType = pointerEvent.pointerType
    // Bits are tested in this order and the first match wins; null means no behaviour bit is set.
    return if ((pointerType and PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE) == PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE)
        InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE
    else if ((pointerType and PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE) ==
            PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE)
        InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE
    else if ((pointerType and PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE) ==
            PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE)
        InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE
    else if ((pointerType and PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE) ==
            PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE)
        InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE
    else if ((pointerType and PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE) ==
            PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE)
        InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE
    else null
  }

  /**
   * Gets the ID of a named event decorator.
   *
   * @param decoratorName The name of the decorator to retrieve (e.g., "panelSegmentType")
   * @return The decorator ID
   * @throws RuntimeException if the system has not been initialized yet
   */
  fun getEventDecoratorId(decoratorName: String): Long {
    // The native side is set up only in execute, so lookups before it are refused.
    if (!isInitialized()) {
      throw RuntimeException(
          "ISDK System is not initialized. Must have had execute() called at least once.")
    }
    return api.getEventDecoratorId(decoratorName)
  }

  /**
   * Extracts a decorator value from a pointer event.
   *
   * @param pointerEvent The pointer event to extract the decorator value from
   * @param decoratorId The decorator ID obtained from getEventDecoratorId
   * @return The decorator value, or null if no such decorator exists on this event
   */
  fun getEventDecoratorValueLong(pointerEvent: PointerEvent, decoratorId: Long): Long? {
    return api.getEventDecoratorValueLong(pointerEvent.eventId, decoratorId)
  }

  /**
   * Returns whether the event belongs to a panel handle area, marked by the panelSegmentType
   * decorator, and should not be forwarded. Hovers on handle areas are tracked per entity and
   * source so that the following events of that hover are skipped as well.
   */
  private fun shouldSkipPanelHandleEvent(event: PointerEvent): Boolean {
    // Events without a hit entity are never skipped.
    val entity = event.hitInfo.entity ?: return false
    val key = entity.id to event.source.id
    val hasPanelType = hasPanelSegmentTypeDecorator(event)

    return when (event.type) {
      PointerEventType.Hover.id -> {
        if (hasPanelType) {
          // A Hover on a handle starts tracking, so later events of the same hover are skipped
          // even without the decorator.
          panelHandleHoverTracking.add(key)
          true
        } else {
          false
        }
      }
      // Returns true only when the pair was tracked, so the Unhover matching a skipped Hover is
      // also skipped, and tracking of that pair ends.
      PointerEventType.Unhover.id -> panelHandleHoverTracking.remove(key)
      else ->
          hasPanelType ||
              panelHandleHoverTracking.contains(key) // Select/Unselect/Scroll while on handle.
    }
  }

  private fun hasPanelSegmentTypeDecorator(event: PointerEvent): Boolean {
    // Fetched once and then cached; destroy clears the cache.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = api.getEventDecoratorId("panelSegmentType")
    }
    // Only the presence of a value matters, not what the value is.
    return panelSegmentTypeDecoratorId?.let { decoratorId ->
      api.getEventDecoratorValueLong(event.eventId, decoratorId) != null
    } ?: false
  }

  private fun updatePanelData() {
    val panelQuery =
        Query.where {
          // Matches panels whose Panel, ISDK dimension, curved-panel or transform data changed.
          has(Panel.id) and
              (changed(Panel.id) or
                  changed(IsdkPanelDimensions.id) or
                  changed(IsdkCurvedPanel.id) or
                  changed(Transform.id))
        }

    for (entity in panelQuery.eval()) {
      // Panels whose scene object is not ready yet are skipped for this frame.
      val sceneObject = sceneObjectSystem!!.getSceneObject(entity)?.getNow(null) ?: continue
      // Every Panel entity's scene object is taken to be a PanelSceneObject; any other type throws
      // ClassCastException.
      val panelSceneObject = sceneObject as PanelSceneObject

      panelSceneObject.updateIsdkComponentProperties(entity)
    }
  }

  override fun destroy() {
    // Native teardown runs only if native init has run.
    if (isInitialized()) {
      api.destroy()
    }
    // Cleared so the next use looks the id up again.
    panelSegmentTypeDecoratorId = null
    super.destroy()
  }
}
