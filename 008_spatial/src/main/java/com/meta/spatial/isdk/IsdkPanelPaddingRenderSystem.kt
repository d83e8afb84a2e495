/*
 * Gives each panel entity carrying IsdkPanelGrabHandle and IsdkPanelDimensions grab and resize
 * handle behaviour, with one IsdkPanelHandleCoordinator per panel. The first execute call loads
 * the shared meshes and audio. Each execute then creates or refreshes coordinators for changed
 * panels, pushes every panel's absolute transform, applies the grab input gathered since the last
 * frame and ticks animations. Pointer events arrive through observers registered with IsdkSystem.
 * processPointerEvent only records them in the panel's GrabbedInputSummary or the resize hover map
 * and marks the panel dirty, so coordinators receive grab input once per execute.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.handles.EmittingInputSource
import com.meta.spatial.isdk.handles.GrabbedInputSummary
import com.meta.spatial.isdk.handles.IsdkPanelHandleCoordinator
import com.meta.spatial.isdk.handles.IsdkPanelHandleMeshCreator
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.toolkit.getAbsoluteTransform
import java.util.concurrent.ConcurrentHashMap

/**
 * System responsible for creating and managing padding handles around panels. It tracks Panels that have
 * IsdkPanelGrabHandle and IsdkPanelDimensions components, creates a handle coordinator with grab and resize meshes
 * for each of them, and forwards pointer interactions with those handles to the coordinator.
 */
internal class IsdkPanelPaddingRenderSystem : SystemBase() {

    /**
     * Per-panel state. grabbedSummary persists across frames and is edited in place by pointer
     * events. handleCoordinator is built once in createTrackedPanel and lives until delete
     * destroys it.
     */
    private data class TrackedPanel(
        var grabbedSummary: GrabbedInputSummary = GrabbedInputSummary(),
        var handleCoordinator: IsdkPanelHandleCoordinator? = null,
    )

    /**
     * A panel's presence here is what makes execute treat a changed panel as an update rather than
     * building a new coordinator.
     */
    private val panelStates: MutableMap<Entity, TrackedPanel> = mutableMapOf()
    /**
     * Holds at most one observer handle per panel, so updateObserverRegistration can tell whether
     * to register or unregister.
     */
    private val panelObserverHandles: MutableMap<Entity, IsdkSystem.InteractableObserverHandle> = mutableMapOf()
    /**
     * Panels whose summary or resize hover changed since the last execute. It is backed by
     * ConcurrentHashMap, so it can be added to while being iterated without a
     * ConcurrentModificationException.
     */
    private val dirtyEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet()
    /**
     * Panels that need tick each frame. Updates and dirty input add them, and they leave once a
     * tick shows neither animation nor a pending unhover.
     */
    private val tickingEntities: MutableSet<Entity> = ConcurrentHashMap.newKeySet()
    /**
     * Guards the one-time initialize call inside execute.
     */
    private var hasInitialized: Boolean = false

    // Tracks hover state for resize corners
    // Key: (panel entity, input source entity), Value: segment type that was last hovered
    private val resizeCornerHoverTracking: MutableMap<Pair<Entity, Entity>, HandleSegmentType> = mutableMapOf()

    // initialized in execute -> initialize
    lateinit var grabbableEdgeMesh: SceneMesh
    /**
     * These are shared by every coordinator. Reading any of them before the first execute throws
     * UninitializedPropertyAccessException.
     */
    lateinit var grabbableCornerMesh: SceneMesh
    lateinit var resizeCornerMesh: SceneMesh
    lateinit var grabAudio: SceneAudioAsset
    lateinit var dropAudio: SceneAudioAsset
    /**
     * Stays null if no IsdkSystem is found. In that case no observers are registered and
     * getSegmentTypeFromEvent always returns null.
     */
    private var isdkSystem: IsdkSystem? = null

    // Cached decorator ID for panelSegmentType
    private var panelSegmentTypeDecoratorId: Long? = null

    override fun execute() {
        // Initialization must come before the loops below, because createTrackedPanel reads the
        // lateinit meshes and audio.
        if (!hasInitialized) {
            hasInitialized = true
            initialize()
        }
        // Captured once, so every coordinator ticked in this frame sees the same time.
        val currentTimeMillis = System.currentTimeMillis()

        // Matches entities that hold all three required components and have any listed component
        // changed, including the toggles checked by updateObserverRegistration.
        val newlyCreatedOrChangedGrabbablePanelResizes =
            Query.where {
                has(Panel.id, IsdkPanelGrabHandle.id, IsdkPanelDimensions.id) and
                    changed(
                        Panel.id,
                        IsdkPanelGrabHandle.id,
                        IsdkPanelDimensions.id,
                        IsdkPanelResize.id,
                        IsdkGrabbable.id,
                        Scale.id,
                        Visible.id,
                        Hittable.id,
                    )
            }.eval()
        for (entity in newlyCreatedOrChangedGrabbablePanelResizes) {
            // A known panel gets its coordinator refreshed and is scheduled to tick so the new
            // state can animate. Then its observer is registered or unregistered to match the
            // current enabled flags.
            if (panelStates.containsKey(entity)) {
                panelStates[entity]?.handleCoordinator?.let {
                    it.updateFromComponents()
                    tickingEntities += entity
                }
                // Update observer registration based on IsdkGrabbable/IsdkPanelResize component changes
                updateObserverRegistration(entity)
              continue
            }
            // An unknown panel gets a coordinator, and an observer is registered when IsdkSystem
            // exists and grab or resize is enabled. It is not added to tickingEntities here.
            panelStates[entity] = createTrackedPanel(entity)
        }

        // update all TrackedPanel absolute transforms every frame
        for ((entity, panelState) in panelStates) {
            // Runs for every tracked panel each frame, whether or not it is dirty or ticking.
            val absoluteTransform = getAbsoluteTransform(entity)
            panelState.handleCoordinator?.updatePanelAbsoluteTransform(absoluteTransform)
        }

        // we've accumulated changes in the grabbed summaries, now we apply the changes
        for (entity in dirtyEntities) {
            // The coordinator receives the whole accumulated summary, not just the latest event,
            // because the summary is never reset between frames.
            panelStates[entity]?.let { trackedPanel ->
                trackedPanel.handleCoordinator?.processGrabInput(trackedPanel.grabbedSummary)
            }
            // Any dirty panel starts ticking, so hover and grab changes get animated.
            tickingEntities.add(entity)
        }
        dirtyEntities.clear()

        // tick animations and hovering
        val finishedTickingPanels = mutableSetOf<Entity>()
        for (entity in tickingEntities) {
            // panels stop ticking once they are neither animating nor waiting to unhover
            panelStates[entity]?.let { trackedPanel ->
                trackedPanel.handleCoordinator?.let { handleCoordinator ->
                    handleCoordinator.tick(currentTimeMillis)
                    // For example, a panel hovered and then unhovered keeps ticking while
                    // isPendingUnhover is true. It is dropped on the first tick where both checks
                    // are false.
                    if (!handleCoordinator.isAnimating() && !handleCoordinator.isPendingUnhover()) {
                        finishedTickingPanels.add(entity)
                    }
                }
            }
        }
        // Removal happens after the loop so the set is not changed while it is being iterated.
        tickingEntities.removeAll(finishedTickingPanels)
    }

    /**
     * Check current IsdkGrabbable/IsdkPanelResize component state and activate/deactivate observer subscriptions.
     */
    private fun updateObserverRegistration(entity: Entity) {
        // Without IsdkSystem there is nothing to register with, so the observer state is left
        // untouched.
        val isdk = isdkSystem ?: return

        val grabbable = entity.tryGetComponent<IsdkGrabbable>()
        val resize = entity.tryGetComponent<IsdkPanelResize>()
        // A missing component counts as inactive, and so does one whose enabled flag is false.
        val grabbableActive = grabbable?.enabled == true
        val resizeActive = resize?.enabled == true
        val hasActiveComponent = grabbableActive || resizeActive
        val hasObserver = panelObserverHandles.containsKey(entity)

        // Only two transitions act: inactive with an observer unregisters it, and active with no
        // observer registers one. Matching states are left as they are.
        if (!hasActiveComponent && hasObserver) {
            // No active component - deactivate
            panelObserverHandles.remove(entity)?.let { isdk.unregisterInteractableObserver(it) }
        } else if (hasActiveComponent && !hasObserver) {
            // Active component exists - activate
            val observerHandle = isdk.registerInteractableObserver(entity) { event ->
                processPointerEvent(entity, event)
            }
            panelObserverHandles[entity] = observerHandle
        }
    }

    /**
     * Process pointer events and translate to grab state changes.
     * Handles Hover, Select, Unselect, and Unhover events; Move events only update the hit point.
     */
    private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
        // Only events with the Grab semantic type affect handles. All other pointer events are
        // dropped.
        if (event.semanticType != SemanticType.Grab.id) return

        // Events for panels that are no longer tracked, for example after delete, are ignored.
        val trackedPanel = panelStates[panelEntity] ?: return

        // Check if this is a resize corner event using the panelSegmentType decorator
        val segmentType = getSegmentTypeFromEvent(event)
        // Events on resize corners skip grabbedSummary entirely and go straight to the
        // coordinator.
        if (segmentType?.isResizeCorner() == true) {
            // Route directly to the handle coordinator to bypass grab input summary
            val handleCoordinator = trackedPanel.handleCoordinator ?: return
            val currentTimeMillis = System.currentTimeMillis()

            // Pairing the panel with the event source lets several input sources hover corners of
            // the same panel independently.
            val hoverTrackingKey = panelEntity to event.source

            when (event.type) {
                // Remembering the hovered segment lets a later Unhover be sent for the corner that
                // was actually hovered.
                PointerEventType.Hover.id -> {
                    // Store segment type for accurate Unhover handling
                    resizeCornerHoverTracking[hoverTrackingKey] = segmentType
                    // Let the handle coordinator handle the segment dispatch
                    handleCoordinator.processResizeHover(segmentType, true, currentTimeMillis, event.source)
                    dirtyEntities.add(panelEntity)
                }
                // Suppose a source hovers corner A and the Unhover arrives tagged with corner B. A
                // is removed from tracking and sent as unhovered, so A's hover state is still
                // cleared.
                PointerEventType.Unhover.id -> {
                    // Always send Unhover if we previously tracked a Hover for this source
                    // (use stored segment type to avoid mismatch when moving between corners)
                    resizeCornerHoverTracking.remove(hoverTrackingKey)?.let { storedSegment ->
                        handleCoordinator.processResizeHover(storedSegment, false, currentTimeMillis, event.source)
                        dirtyEntities.add(panelEntity)
                    }
                    // If no tracked hover, this Unhover is ignored
                }
                // Select and Unselect on resize corners are not handled here
            }
            // Returning here keeps every resize corner event, including Select and Unselect, out
            // of the grab summary.
            return
        }

        // If we're unhovering but didn't get a segment type, check if we tracked this as a resize corner
        if (event.type == PointerEventType.Unhover.id && segmentType == null) {
            val hoverTrackingKey = panelEntity to event.source
            resizeCornerHoverTracking.remove(hoverTrackingKey)?.let { previousSegment ->
                // This was a resize corner - send Unhover directly
                val handleCoordinator = trackedPanel.handleCoordinator ?: return
                val currentTimeMillis = System.currentTimeMillis()
                handleCoordinator.processResizeHover(previousSegment, false, currentTimeMillis, event.source)
                dirtyEntities.add(panelEntity)
                return
            }
        }

        // Fall through to normal grab handling for edges/corners/border
        val summary = trackedPanel.grabbedSummary

        // Hover adds the source, Select moves grab ownership, Unselect releases it and Unhover
        // forgets the source. Move falls through only to the point update below.
        when (event.type) {
            PointerEventType.Hover.id -> {
                // On hover, add/update the input source with default degrabbed = false
                summary.emittingInputSources[event.source] =
                    EmittingInputSource(hoverPosition = event.hitInfo.point, degrabbed = false)
            }

            // Suppose source L is grabbing and source R selects. L's entry is copied with
            // degrabbed true and R becomes grabbingSource. If L has no entry left, only
            // grabbingSource changes.
            PointerEventType.Select.id -> {
                // On select, mark previous grabbingSource as degrabbed
                summary.grabbingSource?.let { previousGrabbingSource ->
                    summary.emittingInputSources[previousGrabbingSource]?.let { previousSource ->
                        summary.emittingInputSources[previousGrabbingSource] =
                            previousSource.copy(degrabbed = true)
                    }
                }
                summary.grabbingSource = event.source
            }

            // Releasing a source that is not the grabbing one leaves grabbingSource alone, but
            // that source's degrabbed flag is still cleared.
            PointerEventType.Unselect.id -> {
                // On unselect, if this was the grabbingSource, clear it
                if (summary.grabbingSource == event.source) {
                    summary.grabbingSource = null
                }
                // Set degrabbed = false for this event input source
                summary.emittingInputSources[event.source]?.let { source ->
                    if (source.degrabbed) {
                        summary.emittingInputSources[event.source] =
                            source.copy(degrabbed = false)
                    }
                }
            }

            // After removal, the point update below finds no entry, so the unhovered source is not
            // re-added.
            PointerEventType.Unhover.id -> {
                // Remove from emittingInputSources
                summary.emittingInputSources.remove(event.source)
            }

            // Move needs no state change. Its hit point is applied by the update that follows.
            PointerEventType.Move.id -> {}
        }

        // Set point for this event's input source
        summary.emittingInputSources[event.source]?.let { source ->
            summary.emittingInputSources[event.source] = source.copy(hoverPosition = event.hitInfo.point)
        }

        // Marking the panel dirty defers the work to the next execute, which passes the summary to
        // processGrabInput.
        dirtyEntities.add(panelEntity)
    }

    /**
     * Get the HandleSegmentType from a PointerEvent's decorator, if present.
     */
    private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
        // The decorator id is looked up by name only until a non-null id is found and then cached.
        // A null lookup is retried on later events.
        val isdk = isdkSystem ?: return null
        val decoratorId = panelSegmentTypeDecoratorId
        ?: isdk.getEventDecoratorId("panelSegmentType").also { panelSegmentTypeDecoratorId = it }
        ?: return null

        val value = isdk.getEventDecoratorValueLong(event, decoratorId) ?: return null
        // The decorator value is read as an index into HandleSegmentType.entries. A negative or
        // out-of-range value yields null and is treated as a non-resize segment.
        return HandleSegmentType.entries.getOrNull(value.toInt())
    }

    /**
     * Create a new TrackedPanel for an entity that has all required components.
     * Assumes the caller has already verified the entity has all required components.
     */
    private fun createTrackedPanel(panelEntity: Entity): TrackedPanel {
        // Every coordinator shares the meshes and audio loaded in initialize.
        val result = TrackedPanel(
            handleCoordinator = IsdkPanelHandleCoordinator(
                panelEntity,
                grabbableEdgeMesh,
                grabbableCornerMesh,
                resizeCornerMesh,
                getScene(),
                grabAudio,
                dropAudio,
            ),
        )

        // Register observer for this panel entity, as for a known panel whose flags changed
        updateObserverRegistration(panelEntity)

        return result
    }

    /**
     * Called once from execute rather than at construction, so systemManager is queried only when
     * the system first runs.
     */
    private fun initialize() {
        // create the handle meshes and load the grab/drop audio
        grabbableEdgeMesh = IsdkPanelHandleMeshCreator.createGrabbableEdgeMesh()
        grabbableCornerMesh = IsdkPanelHandleMeshCreator.createGrabbableCornerMesh()
        resizeCornerMesh = IsdkPanelHandleMeshCreator.createResizeCornerMesh()
        // Both audio assets are loaded once and passed to every coordinator.
        grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
        dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")

        // Get IsdkSystem reference for observer registration
        isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
    }

    /**
     * Only entities that were tracked panels get cleanup. Other deleted entities are ignored.
     */
    override fun delete(entity: Entity) {
        val removedEntity = panelStates.remove(entity)
        removedEntity?.let {
            // Unregister observer
            panelObserverHandles.remove(entity)?.let { observerHandle ->
                isdkSystem?.unregisterInteractableObserver(observerHandle)
            }
            // Clean up any tracked resize corner hovers for this panel
            resizeCornerHoverTracking.keys.removeAll { it.first == entity }
            // The coordinator is destroyed after its observer is unregistered, so the observer
            // callback can no longer reach this panel through panelStates.
            it.handleCoordinator?.destroy()
        }
    }
}
