package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.isdk.IsdkPanelGrabHandle
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.isdk.IsdkPanelResize
import com.meta.spatial.isdk.MathUtils
import com.meta.spatial.isdk.toHandleSegmentType
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible

// Owns and manages SceneObject lifecycles and properties for all handles of a single panel.
// Grab state management is delegated to IsdkPanelHandleGrabStateMachine, resize corner state
// management to IsdkPanelResizeCornerStateMachine.
class IsdkPanelHandleCoordinator(
    private val panelEntity: Entity,

    // Pre-loaded Scene meshes for different handle types (grabbable edges, corners, etc.)
    private val grabbableEdgeMesh: SceneMesh,
    private val grabbableCornerMesh: SceneMesh,
    private val resizeCornerMesh: SceneMesh,
    private val scene: Scene,
    private val grabAudio: SceneAudioAsset,
    private val dropAudio: SceneAudioAsset,
) {
  // Segment tracking data
  private data class SegmentData(
      val sceneObject: SceneObject,
      var calculatedSize: Vector2 = Vector2(0.0f, 0.0f),
      var calculatedOffset: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
  )

  private val trackedSegments = mutableMapOf<HandleSegmentType, SegmentData>()

  // Cached absolute transform of the panel, used to derive world positions.
  private var panelAbsoluteTransform: Pose = Pose()

  // Visual state for all grab elements (edges and corners)
  // Managed by IsdkPanelHandleGrabStateMachine and updated via processGrabInput.
  private var grabbedState = GrabbedVisualState()

  // For individual resize corners
  private val resizeCornerStates =
      HandleSegmentType.resizeCorners.associateWith { ResizeCornerVisualState() }.toMutableMap()

  // Track which resize corner was previously grabbed to detect changes
  private var previousActiveResizeCorner: HandleSegmentType? = null

  // Current panel configuration
  private lateinit var currentConfig: PanelConfig

  // Panel state
  private var isVisible = true
  private var isGrabbable = false
  private var isResize = false

  /**
   * The cursor z is negated only when the scene runs on the MHE graphics runtime. The check is
   * lazy, so the runtime name is read on first use rather than during construction.
   */
  private val needsZFlip: Boolean by lazy { scene.getRuntimeName() == GraphicsRuntimeName.MHE }

  /**
   * This runs during construction, so currentConfig is always set before any tick. Flags start as
   * visible, not grabbable and not resizable. A visible panel with neither grab nor resize enabled
   * therefore counts as unchanged, and no segments are created.
   */
  init {
    // Initial component check to configure visibility
    updateFromComponents()
  }

  /**
   * This is true while the grab fade or radius, or any resize corner, still has an animation
   * running.
   */
  fun isAnimating(): Boolean {
    return grabbedState.isAnimating() || resizeCornerStates.values.any { it.isAnimating() }
  }

  /**
   * This is true from the moment a Grabbed -> Unhovered change is deferred until it is replayed.
   */
  fun isPendingUnhover(): Boolean {
    return grabbedState.pendingUnhover != PendingUnhoverState.None
  }

  // Updates internal state based on Panel components (Visible, Hittable, Grabbable).
  fun updateFromComponents() {
    // This throws if no component manager is available.
    val componentManager = requireNotNull(EntityContext.getComponentManager())

    // Missing grab handle, dimensions or scale components fall back to defaults. The remaining
    // components stay nullable and are treated as disabled or visible below.
    val grabHandle =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(IsdkPanelGrabHandle::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(IsdkPanelGrabHandle::class))
              as IsdkPanelGrabHandle?
        }
            ?: IsdkPanelGrabHandle()

    val dimensions =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(IsdkPanelDimensions::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(IsdkPanelDimensions::class))
              as IsdkPanelDimensions?
        }
            ?: IsdkPanelDimensions()

    val scale: Scale =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(Scale::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(Scale::class))
              as Scale?
        }
            ?: Scale()

    val visible: Visible? =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(Visible::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(Visible::class))
              as Visible?
        }

    val hittable: Hittable? =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(Hittable::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(Hittable::class))
              as Hittable?
        }

    val grabbable: IsdkGrabbable? =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(IsdkGrabbable::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(IsdkGrabbable::class))
              as IsdkGrabbable?
        }
    val isGrabEnabled: Boolean = grabbable?.enabled == true

    val resize: IsdkPanelResize? =
        run {
          val tempScratch = panelEntity.dataModel.getOrCreatePool(IsdkPanelResize::class)
          panelEntity.tryReadIntoComponent(
              tempScratch.borrow(panelEntity.id), componentManager.typeID(IsdkPanelResize::class))
              as IsdkPanelResize?
        }
    val isResizeEnabled: Boolean = resize?.enabled == true

    val config =
        PanelConfig(
            grabHandle.outset,
            grabHandle.zOffset,
            grabHandle.color,
            grabHandle.scaleFactor,
            dimensions.dimensions,
            dimensions.localOffset,
            scale.scale,
        )

    // A missing Visible component counts as visible. A missing Hittable also counts as hittable,
    // because null compared with NoCollision is not equal.
    val isVisibleComponent: Boolean = visible?.isVisible ?: true
    // Handles are only shown for panels that are both visible and hittable.
    val isPhysicallyHittable: Boolean = hittable?.hittable != MeshCollision.NoCollision
    setVisible(
        newVisibility = isVisibleComponent && isPhysicallyHittable,
        newGrabbable = isGrabEnabled,
        newResize = isResizeEnabled)

    val currentActiveResizeCorner: HandleSegmentType? =
        resize?.activeResizeCorner?.toHandleSegmentType()

    // The old corner is released before the new one is grabbed, and both use the same timestamp. A
    // switch between corners therefore never leaves two corners grabbed.
    if (currentActiveResizeCorner != previousActiveResizeCorner) {
      val currentTimeMs = System.currentTimeMillis()

      // Release old corner, or no-op if previous was NONE
      previousActiveResizeCorner?.let { oldCorner ->
        processResizeGrab(
            segmentType = oldCorner,
            isGrabbed = false,
            currentTime = currentTimeMs,
        )
      }

      // Grab new corner, or no-op if new is NONE
      currentActiveResizeCorner?.let { newCorner ->
        processResizeGrab(
            segmentType = newCorner,
            isGrabbed = true,
            currentTime = currentTimeMs,
        )
      }
      previousActiveResizeCorner = currentActiveResizeCorner
    }

    // A changed config is only stored here. The repositioning below runs whether or not it
    // changed.
    val isConfigChanged: Boolean = !this::currentConfig.isInitialized || config != currentConfig
    if (isConfigChanged) {
      currentConfig = config
    }

    // Always reposition segments to ensure they track any changes in localized offsets.
    repositionSegments()
  }

  // Process grab input from the handle system.
  // Delegates state management to IsdkPanelHandleGrabStateMachine and handles side effects.
  fun processGrabInput(grabbedSummary: GrabbedInputSummary) {
    val oldVisualState = grabbedState
    val currentTime = System.currentTimeMillis()

    // Evaluate via state machine state
    val inputResult =
        IsdkPanelHandleGrabStateMachine.processInput(
            summary = grabbedSummary,
            oldState = oldVisualState,
        )

    // Is this a Grabbed -> Unhovered transition that should be deferred?
    val shouldDefer: Boolean =
        shouldDeferGrabbedToUnhover(
            oldState = oldVisualState,
            newInteractionState = inputResult.interactionState,
        )
    // A Grabbed -> Unhovered change is held for two ticks. tick() moves Waiting to ReadyToProcess,
    // then replays the stored summary. On replay, pendingUnhover is no longer None, so it is not
    // deferred again. If new input arrives before the replay, it is processed directly and clears
    // the pending summary, so the stored one is dropped.
    if (shouldDefer) {
      // Keep the current visual state and store the input to be processed in a later tick.
      grabbedState =
          oldVisualState.copy(
              pendingUnhover = PendingUnhoverState.Waiting,
              pendingGrabbedSummary = grabbedSummary,
          )
      return
    }
    // Animations start from the current alpha and radius, so a transition mid-fade continues from
    // where the fade is now.
    val context =
        TransitionContext(
            currentTime = currentTime,
            currentAlpha = oldVisualState.currentAlpha,
            currentOuterRadius = oldVisualState.currentOuterRadius,
            highlightPos = inputResult.highlightPos,
            panelWorldTransform = panelAbsoluteTransform,
            focusedInputSource = inputResult.focusedInputSource,
            oldFocusedInputSource = oldVisualState.focusedInputSource,
        )
    // Get transition actions from state machine
    val actions =
        IsdkPanelHandleGrabStateMachine.getTransitionActions(
            oldState = oldVisualState.interactionState,
            newState = inputResult.interactionState,
            context = context,
            oldVisualState = oldVisualState,
        )

    // Execute side effects from state machine transition actions
    IsdkPanelHandleGrabStateMachine.executeSideEffects(
        actions = actions,
        transitionContext = context,
        scene = scene,
        grabAudio = grabAudio,
        dropAudio = dropAudio,
    )

    // Update visual state
    grabbedState =
        GrabbedVisualState(
            interactionState = inputResult.interactionState,
            focusedInputSource = inputResult.focusedInputSource,
            highlightPos = inputResult.highlightPos,
            hoverStartTime = actions.hoverStartTime,
            preservedRelativeHighlightPos = actions.preservedHighlightPos,
            currentAlpha = oldVisualState.currentAlpha,
            currentOuterRadius = oldVisualState.currentOuterRadius,
            alphaAnimation = actions.alphaAnimation ?: oldVisualState.alphaAnimation,
            radiusAnimation = actions.radiusAnimation ?: oldVisualState.radiusAnimation,
            pendingUnhover = PendingUnhoverState.None,
            pendingGrabbedSummary = null,
        )
  }

  // Process resize corner state changes using corner-specific visual logic.
  // Performs the actual state transition for a corner's interactive state.
  //
  // @param segmentType The specific resize corner to update.
  // @param newInteractionState The new interaction state of the corner.
  // @param currentTime The current system time for animation calculations.
  internal fun processResizeStateChange(
      segmentType: HandleSegmentType,
      newInteractionState: HandleInteractionState,
      currentTime: Long,
  ) {
    // Only process state changes for valid resize corners
    if (!segmentType.isResizeCorner()) return
    // Only resize corners have an entry, so any other segment returns here.
    val state = resizeCornerStates[segmentType] ?: return
    // An unchanged state returns early, so repeated calls do not restart animations.
    if (state.interactionState == newInteractionState) return
    val context =
        ResizeCornerTransitionContext(
            currentTime = currentTime,
            currentAlpha = state.currentAlpha,
            currentThickness = state.currentThickness,
        )
    val actions =
        IsdkPanelResizeCornerStateMachine.getTransitionActions(
            oldState = state.interactionState,
            newState = newInteractionState,
            context = context,
        )
    // The state is assigned only after the actions are computed from the previous state.
    state.interactionState = newInteractionState
    actions.alphaAnimation?.let { state.alphaAnimation = it }
    actions.thicknessAnimation?.let { state.thicknessAnimation = it }
  }

  // Track input hover state changes for individual resize corners.
  // Supports multiple input sources hovering the same corner simultaneously.
  //
  // @param segmentType The resize corner being hovered/unhovered.
  // @param isHovered True if entering hover, false if exiting.
  // @param currentTime The current system time.
  // @param sourceOfInput The input source (controller, hand, etc.) causing the hover change.
  internal fun processResizeHover(
      segmentType: HandleSegmentType,
      isHovered: Boolean,
      currentTime: Long,
      sourceOfInput: Entity,
  ) {
    if (!segmentType.isResizeCorner()) return
    val state = resizeCornerStates[segmentType] ?: return
    val wasHovering = state.hoveringInputSources.isNotEmpty()
    if (isHovered) {
      state.hoveringInputSources.add(sourceOfInput)
    } else {
      state.hoveringInputSources.remove(sourceOfInput)
    }
    val isNowHovering = state.hoveringInputSources.isNotEmpty()

    // Don't override if still grabbed
    if (state.interactionState == HandleInteractionState.Grabbed) return

    // Update visual state based on hover state
    val newState =
        if (isNowHovering) HandleInteractionState.Hovered else HandleInteractionState.Unhovered

    // Trigger haptic feedback on hover enter
    if (!wasHovering && isNowHovering) {
      // The haptic plays only when the first source starts hovering, not for each extra source. It
      // is skipped while the corner is grabbed, because of the early return above.
      IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, sourceOfInput)
    }

    // processResizeStateChange will early-out if state is already the same
    processResizeStateChange(segmentType, newState, currentTime)
  }

  // Process corner grabbing state transitions.
  // Converts the boolean grab state into a specific interactive state (Grabbed -> Hovered -> Unhovered).
  //
  // @param segmentType The corner being grabbed or released.
  // @param isGrabbed True if the user's pinch/trigger is active on this corner.
  // @param currentTime The current system time.
  internal fun processResizeGrab(
      segmentType: HandleSegmentType,
      isGrabbed: Boolean,
      currentTime: Long,
  ) {
    if (!segmentType.isResizeCorner()) return

    // Determine the intended state based on inputs
    val state = resizeCornerStates[segmentType] ?: return
    val newState =
        when {
          isGrabbed -> HandleInteractionState.Grabbed
          // On release, the corner falls back to Hovered while any source still hovers it.
          state.hoveringInputSources.isNotEmpty() -> HandleInteractionState.Hovered
          else -> HandleInteractionState.Unhovered
        }
    processResizeStateChange(
        segmentType = segmentType,
        newInteractionState = newState,
        currentTime = currentTime,
    )
  }

  // Must be called every frame to update animations and dispatch deferred unhovers.
  fun tick(currentTime: Long) {
    // Process deferred unhovers
    when (grabbedState.pendingUnhover) {
      PendingUnhoverState.Waiting -> {
        // Process the deferred input on the next tick
        grabbedState = grabbedState.copy(pendingUnhover = PendingUnhoverState.ReadyToProcess)
      }
      PendingUnhoverState.ReadyToProcess -> {
        // Replay the deferred input, which also clears the pending state
        grabbedState.pendingGrabbedSummary?.let { processGrabInput(it) }
      }
      PendingUnhoverState.None -> {}
    }

    val hoverStart = grabbedState.hoverStartTime
    if (hoverStart != null) {
      val elapsedTime = currentTime - hoverStart

      // Hover must last 150 ms before the fade-in starts. For example, with hoverStart = 1000, a
      // tick at 1149 does nothing and a tick at 1150 starts the animation. The haptic fires then,
      // not when hover begins.
      val ENTRY_DELAY_MS = 150L

      if (elapsedTime >= ENTRY_DELAY_MS) {
        // Fade the handles in to an alpha of 0.55
        val entryAnimation =
            PanelHandleAnimation(
                startTime = currentTime,
                duration = 0.2f,
                fromValue = grabbedState.currentAlpha,
                toValue = 0.55f,
                easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
                delaySeconds = if (grabbedState.currentAlpha == 0f) 0.1f else 0f,
            )

        grabbedState.focusedInputSource?.let {
          IsdkPanelHandleHaptics.playHoverHapticFeedback(scene.spatialInterface, it)
        }

        grabbedState =
            grabbedState.copy(
                hoverStartTime = null, // Clear timer
                alphaAnimation = entryAnimation,
            )
      }
    }
    // evaluateAnimations returns a new grabbed state. Resize corner states are updated in place,
    // and their return values are not used.
    grabbedState = grabbedState.evaluateAnimations(currentTime)

    for ((_, resizeState) in resizeCornerStates) {
      resizeState.evaluateAnimations(currentTime)
    }

    updateHandleShaders()
  }

  // Calculates the visual result of all animations and state logic.
  fun updateHandleShaders() {
    if (!this::currentConfig.isInitialized) return
    val config = currentConfig
    val worldCursorPosition: Vector3? =
        if (grabbedState.preservedRelativeHighlightPos != null) {
          // The preserved position is relative to the panel and takes precedence over
          // highlightPos. It is mapped through the current transform, so the highlight follows the
          // panel while it moves.
          val worldPos = panelAbsoluteTransform * grabbedState.preservedRelativeHighlightPos!!
          if (needsZFlip) Vector3(worldPos.x, worldPos.y, -worldPos.z) else worldPos
        } else {
          grabbedState.highlightPos?.let {
            if (needsZFlip) Vector3(it.x, it.y, -it.z) else it
          }
        }

    // Update segments
    for ((segmentType, segmentData) in trackedSegments) {
      // Segments without a first material are skipped.
      segmentData.sceneObject.getMaterials()?.getOrNull(0)?.let { material ->
        if (segmentType.isResizeCorner()) {
          // Resize corner logic
          val resizeState = resizeCornerStates[segmentType] ?: return@let
          // Apply Color and Pulse Alpha
          val baseColor = config.color
          val finalColor =
              Vector4(
                  baseColor.x,
                  baseColor.y,
                  baseColor.z,
                  resizeState.currentAlpha * baseColor.w, // Pulse alpha feeds shader color
              )
          // Apply Thickness, normalized against a thickness of 0.004
          val normalizing = 0.004f
          // For example, a thickness of 0.006 gives 1.5, and 0.004 gives 1.0.
          val normalizedThickness = resizeState.currentThickness / normalizing
          material.setAttribute("color", MathUtils.standardToLinearRGBA(finalColor))
          material.setAttribute("thickness", Vector4(normalizedThickness, 0f, 0f, 0f))
        } else {
          // Standard Handle (Grabbable Corners or Edges)
          val alpha = grabbedState.currentAlpha
          val radius = grabbedState.currentOuterRadius
          val standardColor = config.color
          val finalColor =
              Vector4(
                  standardColor.x,
                  standardColor.y,
                  standardColor.z,
                  alpha * standardColor.w,
              )
          // A w of 0 tells the shader there is no cursor; a w of 1 marks a real position.
          val cursorStateVector =
              worldCursorPosition?.let { Vector4(it.x, it.y, it.z, 1.0f) }
                  ?: Vector4(0.0f, 0.0f, 0.0f, 0.0f)
          val highlightParams =
              Vector4(
                  0.0f,
                  radius,
                  config.scaleFactor.x,
                  config.scaleFactor.y,
              )
          material.setAttribute("colorFactor", MathUtils.standardToLinearRGBA(finalColor))
          material.setAttribute("cursorState", cursorStateVector)
          material.setAttribute("highlightParams", highlightParams)

          if (segmentType.isGrabEdge()) {
            val normalizedStart: Float
            val normalizedFadeIn: Float
            var isHorizontalFlag = 0.0f

            if (this.isResize) {
              // Length of this segment along its axis
              val length =
                  if (segmentType.isHorizontalEdge()) {
                    segmentData.calculatedSize.x
                  } else {
                    segmentData.calculatedSize.y
                  }
              // Scale factor along the segment's axis
              val perpendicularScale =
                  if (segmentType.isHorizontalEdge()) config.scaleFactor.x else config.scaleFactor.y
              val worldInset = 0.055f * perpendicularScale
              val worldFade = 0.040f * perpendicularScale

              // Inset and fade are converted to fractions of the edge length. For example, with
              // scale 1 and length 0.5, the start is 0.055 / 0.5 = 0.11 and the fade is 0.04 / 0.5
              // = 0.08.
              normalizedStart = worldInset / length
              normalizedFadeIn = worldFade / length

              isHorizontalFlag = if (segmentType.isHorizontalEdge()) 1.0f else 0.0f
            } else {
              normalizedStart = 0.0f
              normalizedFadeIn = 0.0f
            }

            // Push scaled UV values alongside the horizontal flag; fading is disabled without resize
            material.setAttribute(
                "fadeParams",
                Vector4(
                    normalizedStart,
                    normalizedFadeIn,
                    isHorizontalFlag,
                    if (this.isResize) 1.0f else 0.0f))
          }
        }
      }
    }
  }

  /**
   * Segment transforms are reapplied only when the pose differs from the cached one.
   */
  fun updatePanelAbsoluteTransform(absoluteTransform: Pose) {
    if (panelAbsoluteTransform != absoluteTransform) {
      panelAbsoluteTransform = absoluteTransform
      applySegmentTransforms()
    }
  }

  // ------------------------------------------------------------------------------------------
  // Internal Helpers
  // ------------------------------------------------------------------------------------------

  // Evaluates if a Grabbed -> Unhovered transition should be deferred to a future frame.
  private fun shouldDeferGrabbedToUnhover(
      oldState: GrabbedVisualState,
      newInteractionState: HandleInteractionState,
  ): Boolean {
    val isGrabbedToUnhover =
        oldState.interactionState == HandleInteractionState.Grabbed &&
            newInteractionState == HandleInteractionState.Unhovered
    // Only defer when no unhover is already pending.
    return isGrabbedToUnhover && oldState.pendingUnhover == PendingUnhoverState.None
  }

  // Repositions segments based on current panel configuration.
  private fun repositionSegments() {
    // Get calculated layouts from Geometry Object
    val calculatedSegments =
        IsdkPanelHandleGeometry.calculateGeometryForSegments(
            segmentTypes = trackedSegments.keys,
            config = currentConfig,
        )
    // Update Coordinator State
    for ((segmentType, segmentGeometry) in calculatedSegments) {
      // Geometry for segments that are not tracked is ignored.
      trackedSegments[segmentType]?.let {
        it.calculatedSize = segmentGeometry.size
        it.calculatedOffset = segmentGeometry.offset
      }
    }
    // Apply Transforms
    applySegmentTransforms()
  }

  // Applies transforms for all visible segments.
  private fun applySegmentTransforms() {
    for ((_, segmentData) in trackedSegments) {
      // The offset is local to the panel. Segments take the panel's rotation, are scaled in x and
      // y by their computed size, and keep a z scale of 1.
      val worldPosition = panelAbsoluteTransform * segmentData.calculatedOffset
      // Apply position, rotation, and scale
      segmentData.sceneObject.setPosition(worldPosition)
      segmentData.sceneObject.setRotationQuat(panelAbsoluteTransform.q)
      segmentData.sceneObject.setScale(
          Vector3(
              x = segmentData.calculatedSize.x,
              y = segmentData.calculatedSize.y,
              z = 1.0f,
          ))
    }
  }

  private fun setVisible(newVisibility: Boolean, newGrabbable: Boolean, newResize: Boolean) {
    val visibilityChanged =
        newVisibility != isVisible || newGrabbable != isGrabbable || newResize != isResize
    // Unchanged flags return early, so segments are neither recreated nor toggled.
    if (!visibilityChanged) return

    isVisible = newVisibility
    isGrabbable = newGrabbable
    isResize = newResize
    val visibleSegments = getVisibleSegments()

    // Segments are created on first need and are only hidden afterwards, never destroyed, so they
    // are reused when they reappear. A new segment has zero size until repositionSegments runs at
    // the end of updateFromComponents.
    for (segmentType in HandleSegmentType.entries) {
      val shouldBeVisible = visibleSegments.contains(segmentType)
      if (shouldBeVisible && !trackedSegments.containsKey(segmentType)) {
        createTrackedSegment(segmentType)
      }
      trackedSegments[segmentType]?.sceneObject?.setIsVisible(shouldBeVisible)
    }
  }

  private fun getVisibleSegments(): Set<HandleSegmentType> {
    // A hidden panel yields no segments, so every tracked segment is hidden.
    if (!isVisible) return emptySet()
    val visibleSegments = mutableSetOf<HandleSegmentType>()

    if (isGrabbable) {
      visibleSegments.addAll(HandleSegmentType.grabEdges)
    }

    if (isResize) {
      visibleSegments.addAll(HandleSegmentType.resizeCorners)
    }

    // Resize corners replace the grab corners. Grab corners appear only when grabbing is on and
    // resizing is off.
    if (isGrabbable && !isResize) {
      visibleSegments.addAll(HandleSegmentType.grabCorners)
    }

    return visibleSegments
  }

  /**
   * Any segment that is neither a grab edge nor a grab corner gets the resize corner mesh.
   */
  private fun getMeshForSegment(segmentType: HandleSegmentType): SceneMesh {
    return when {
      segmentType.isGrabEdge() -> grabbableEdgeMesh
      segmentType.isGrabCorner() -> grabbableCornerMesh
      else -> resizeCornerMesh
    }
  }

  private fun createTrackedSegment(segmentType: HandleSegmentType) {
    val sceneObject =
        SceneObject(
            scene,
            getMeshForSegment(segmentType),
            segmentType.name,
            null,
        )

    trackedSegments[segmentType] =
        SegmentData(
            sceneObject = sceneObject,
        )
  }

  // Cleans up all resources.
  fun destroy() {
    // This destroys every segment that was ever created, including hidden ones, and leaves the
    // tracking map empty.
    for (segmentData in trackedSegments.values) {
      segmentData.sceneObject.destroy()
    }
    trackedSegments.clear()
  }
}
