/*
 * Shows a panel's content on an off-screen surface, either by building a view inside a
 * Presentation on a private virtual display or by starting an activity in a TaskContainer. The
 * constructor picks the path: it uses the virtual display when a view factory is given and the
 * activity path otherwise. dispatchEvent copies each motion event and injects it on a
 * single-thread input executor, through the container or through reflected InputManager methods,
 * or else hands it straight to the root view. resolveInput then blocks until the last queued
 * injection has run. resize stores the new size and surface, resizes whichever backing exists and
 * fires a one-shot content-ready callback, while destroy tears every backing down and stops both
 * executors.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.app.Presentation
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.RemoteException
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import horizonos.app.container.TaskContainer
import horizonos.app.container.TaskContainerManager
import horizonos.view.VolumetricWindowToken
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import vros.os.VrosBuild

/**
 * A non-null getView selects the virtual-display path and an intent is then unused; with a null
 * getView the intent is required. When initializeInfra is false, no reflection, display or
 * container is set up, so every field stays null until a subclass calls the protected init methods
 * itself.
 */
open class PanelDisplayBase(
    protected val ctx: Context,
    var panelSurface: PanelSurface,
    var surfaceDPI: Int,
    protected val getView: ((Context) -> View)? = null,
    // Intent is only passed for activity based panels.
    protected val intent: Intent? = null,
    protected val themeResourceId: Int = 0,
    protected val onAutoReleased: (() -> Unit)? = null,
    initializeInfra: Boolean = true,
) {
  /**
   * Set from panelSurface here and overwritten only by resize; the pre-draw check in
   * scheduleAfterResizedContentReady compares the view's measured width against this value.
   */
  var widthInPx = panelSurface.widthInPx
    protected set

  var heightInPx = panelSurface.heightInPx
    protected set

  protected var virtualDisplay: VirtualDisplay? = null
  var presentation: Presentation? = null
    protected set

  var rootView: View? = null
    protected set

  protected var taskContainer: TaskContainer? = null

  /**
   * Executor handed to the TaskContainer for its callbacks, so onAutoReleased runs on this thread
   * and not on the caller's.
   */
  protected val mExecutor: Executor = Executors.newSingleThreadExecutor()

  /**
   * One worker thread, so injections run one at a time in submission order.
   */
  private val inputExecutor = Executors.newSingleThreadExecutor()
  /**
   * Only the newest task is kept; because the executor is FIFO on one thread, once this future
   * completes every earlier injection has also finished.
   */
  private var latestInputFuture: Future<*>? = null

  /**
   * These three reflected handles stay null if any lookup fails, and that disables the injection
   * branch of dispatchEvent.
   */
  protected var injectInputEventMethod: Method? = null
  protected var instanceInputManagerObject: Any? = null
  protected var setDisplayIdMethod: Method? = null
  protected var imm: InputMethodManager? = null

  /**
   * Reflection is set up before either display path. imm is only fetched on the view path, so the
   * soft-keyboard check in dispatchEvent never applies to activity panels.
   */
  init {
    if (initializeInfra) {
      initInputInjection()
      if (getView != null) {
        initVirtualDisplay()
        imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      } else {
        initActivityDisplay()
      }
    }
  }

  open fun getComponentName(): ComponentName? {
    return taskContainer?.topActivity
  }

  open fun getVolumetricWindowToken(): VolumetricWindowToken? {
    return null
  }

  /**
   * Throws IllegalArgumentException when the panel surface has no Surface yet, which aborts
   * display creation, container creation or resize.
   */
  protected fun getSurface(): Surface {
    return requireNotNull(panelSurface.surface) { "PanelSurface.surface must not be null" }
  }

  /**
   * Each failure is only logged, and fields assigned before it keep their values. For example, if
   * setDisplayId is not found, injectInputEventMethod is set but setDisplayIdMethod stays null,
   * and the injection branch is skipped.
   */
  protected fun initInputInjection() {
    try {
      val inputManagerClassObject = Class.forName("android.hardware.input.InputManager")
      val getInstanceMethod = inputManagerClassObject.getDeclaredMethod("getInstance")
      getInstanceMethod.setAccessible(true)

      // getInstance is static, so reflection ignores the receiver argument passed here.
      instanceInputManagerObject = getInstanceMethod.invoke(inputManagerClassObject)
      injectInputEventMethod =
          requireNotNull(instanceInputManagerObject).javaClass.getDeclaredMethod(
              "injectInputEvent",
              InputEvent::class.java,
              Int::class.javaPrimitiveType
          )
      requireNotNull(injectInputEventMethod).setAccessible(true)

      setDisplayIdMethod =
          MotionEvent::class.java.getDeclaredMethod("setDisplayId", Int::class.javaPrimitiveType)
    } catch (e: ClassNotFoundException) {
      logger.errorWithContext { "ClassNotFoundException" to mapOf("exception" to e.toString()) }
    } catch (e: NoSuchMethodException) {
      logger.errorWithContext { "NoSuchMethodException" to mapOf("exception" to e.toString()) }
    } catch (e: IllegalAccessException) {
      logger.errorWithContext { "IllegalAccessException" to mapOf("exception" to e.toString()) }
    } catch (e: InvocationTargetException) {
      logger.errorWithContext { "InvocationTargetException" to mapOf("exception" to e.toString()) }
    }
  }

  /**
   * ctx supplies the system service, and baseContext must be an Activity for the cast below. Any
   * null return leaves the panel without a container.
   */
  private fun tryGetTaskContainer(ctx: Context, baseContext: Context): TaskContainer? {
    try {
      val taskContainerManager = ctx.getSystemService(TaskContainerManager::class.java)
      if (taskContainerManager == null) {
        logger.error { "Unable to get TaskContainerManager" }
        return null
      }

      // At a reported SDK version of 76 or above, the overload that also takes the surface's
      // isProtected flag is called; below it, the flag is not passed.
      if (VrosBuild.getSdkVersion() >= 76) {
        return taskContainerManager.createTaskContainer(
            baseContext as Activity,
            widthInPx,
            heightInPx,
            surfaceDPI,
            panelSurface.isProtected,
            getSurface(),
            mExecutor,
            object : TaskContainerManager.TaskContainerCallback {
              @DoNotStrip
              override fun onAutoReleased(container: TaskContainer) {
                // Only the current container is cleared, so a late release of a container that has
                // already been replaced does not wipe the newer one. The owner's onAutoReleased
                // runs after the field is nulled.
                if (container == this@PanelDisplayBase.taskContainer) {
                  logger.debug { "TaskContainer auto-released" }
                  this@PanelDisplayBase.taskContainer = null
                  this@PanelDisplayBase.onAutoReleased?.invoke()
                }
              }
            })
      } else {
        return taskContainerManager.createTaskContainer(
            baseContext as Activity,
            widthInPx,
            heightInPx,
            surfaceDPI,
            getSurface(),
            mExecutor,
            object : TaskContainerManager.TaskContainerCallback {
              @DoNotStrip
              override fun onAutoReleased(container: TaskContainer) {
                if (container == this@PanelDisplayBase.taskContainer) {
                  logger.debug { "TaskContainer auto-released" }
                  this@PanelDisplayBase.taskContainer = null
                  this@PanelDisplayBase.onAutoReleased?.invoke()
                }
              }
            })
      }
    } catch (e: ClassNotFoundException) {
      // Missing classes or methods at runtime are caught as errors here and turned into a null
      // result, so dispatchEvent and resize see no container.
      logger.errorWithContext { "ClassNotFoundException" to mapOf("exception" to e.toString()) }
      return null
    } catch (e: NoClassDefFoundError) {
      logger.errorWithContext { "NoClassDefFoundError" to mapOf("exception" to e.toString()) }
      return null
    } catch (e: NoSuchMethodError) {
      logger.errorWithContext { "NoSuchMethodError" to mapOf("exception" to e.toString()) }
      return null
    }
  }

  protected open fun initActivityDisplay() {
    // The caller's Intent is cloned so the added flags do not change it. requireNotNull makes an
    // intent mandatory on the activity path.
    val mutIntent = requireNotNull(intent).clone() as Intent

    mutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)

    try {
      // Unwraps one level of ContextWrapper to reach the Activity that createTaskContainer needs,
      // and falls back to ctx itself.
      val baseContext =
          when (ctx) {
            is ContextWrapper -> ctx.baseContext ?: ctx
            else -> ctx
          }
      val localTaskContainer: TaskContainer? = tryGetTaskContainer(ctx, baseContext)
      // If no container was created, the activity is never started and taskContainer stays null.
      if (localTaskContainer != null) {
        taskContainer = localTaskContainer
        localTaskContainer.startActivity(mutIntent)
      }
    } catch (e: RemoteException) {
      // Only startActivity failures land here. By then taskContainer has already been assigned, so
      // input and resize still target it.
      logger.infoWithContext { "Unable to start the activity" to mapOf("exception" to e.toString()) }
    }
  }

  protected fun initVirtualDisplay() {
    val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    val flags =
        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    // The display renders straight into the panel's Surface at the current pixel size and DPI,
    // under a fixed name.
    virtualDisplay =
        dm.createVirtualDisplay("vr", widthInPx, heightInPx, surfaceDPI, getSurface(), flags)
    val display = requireNotNull(virtualDisplay).display
    // A context bound to the virtual display, so resources and metrics used by the presentation
    // come from that display.
    val virtualDisplayContext = ctx.createDisplayContext(display)

    val newPresentation =
        object : Presentation(virtualDisplayContext, display, themeResourceId) {
          override fun onStart() {
            logger.debug { "Presentation::onStart" }
            super.onStart()
          }

          public override fun onAttachedToWindow() {
            logger.debug { "Presentation::onAttachedToWindow" }
            super.onAttachedToWindow()
          }

          override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Swallow KEYCODE_FORWARD key events.
            if (KeyEvent.KEYCODE_FORWARD == event.keyCode) {
              return true
            }
            return super.dispatchKeyEvent(event)
          }
        }

    // The view is built with the presentation's own context, so it belongs to the virtual display
    // rather than to ctx.
    rootView = requireNotNull(getView)(newPresentation.context)
    newPresentation.setContentView(
        requireNotNull(rootView),
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    // The window is shown before it is stretched to fill, and a posted relayout runs after the
    // first layout pass has been queued.
    newPresentation.show()

    // Make the presentation view fill the surface.
    val window = newPresentation.window
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      window.decorView.post { relayoutRootView() }
    } else {
      rootView?.post { relayoutRootView() }
    }

    // Assigned last; recreateVirtualDisplay saves the old presentation before this call replaces
    // it.
    presentation = newPresentation
  }

  open fun dispatchEvent(motionEvent: MotionEvent, isGenericEvent: Boolean) {
    val localIMM = imm
    // While a soft keyboard is taking text, every motion event is dropped instead of being
    // delivered.
    if (localIMM?.isAcceptingText == true) {
      logger.info { "Software Keyboard was shown" }
      return
    }

    // Capture the fields, since they may change while the input task runs.
    val localTaskContainer = taskContainer
    val localVirtualDisplay = virtualDisplay
    val localSetDisplayIdMethod = setDisplayIdMethod
    val localInjectInputEventMethod = injectInputEventMethod
    val localInstanceInputManagerObject = instanceInputManagerObject

    // Priority is container, then reflected injection into the virtual display, then direct
    // dispatch; only the first available path is used.
    if (localTaskContainer != null) {
      // The task runs later on another thread, so it works on its own copy, and the finally block
      // recycles that copy once injection is done.
      val copy = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit {
            try {
              localTaskContainer.injectMotionEvent(copy)
            } catch (e: RemoteException) {
              logger.errorWithContext {
                "Failed to inject an input event" to mapOf("exception" to e.toString())
              }
            } catch (e: IllegalStateException) {
              logger.errorWithContext {
                "Tried to inject input event on released task container" to
                    mapOf("exception" to e.toString())
              }
            } finally {
              copy.recycle()
            }
          }
    } else if (localVirtualDisplay != null &&
        localSetDisplayIdMethod != null &&
        localInjectInputEventMethod != null) {
      val copy = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit {
            try {
              // Retargets the copy at the virtual display's id before injecting it, so the event
              // reaches that display and not the default one.
              localSetDisplayIdMethod.invoke(copy, localVirtualDisplay.display.displayId)
              localInjectInputEventMethod.invoke(
                  localInstanceInputManagerObject, copy, /* INJECT_INPUT_EVENT_MODE_ASYNC */ 0)
            } catch (e: IllegalAccessException) {
              logger.errorWithContext {
                "IllegalAccessException" to mapOf("exception" to e.toString())
              }
            } catch (e: java.lang.IllegalArgumentException) {
              logger.errorWithContext {
                "IllegalArgumentException" to mapOf("exception" to e.toString())
              }
            } catch (e: InvocationTargetException) {
              logger.errorWithContext {
                "InvocationTargetException" to mapOf("exception" to e.toString())
              }
            } finally {
              copy.recycle()
            }
          }
    } else if (rootView != null) {
      if (isGenericEvent) {
        rootView?.dispatchGenericMotionEvent(motionEvent)
      } else {
        rootView?.dispatchTouchEvent(motionEvent)
      }
    }
  }

  /**
   * Blocks the caller until the newest injection finishes. The field is cleared first, so a second
   * call returns at once, and execution or interruption errors are only logged.
   */
  fun resolveInput() {
    try {
      val future = latestInputFuture
      latestInputFuture = null
      future?.get()
    } catch (e: Exception) {
      logger.errorWithContext {
        "Error resolving pending input" to mapOf("exception" to e.toString())
      }
    }
  }

  @SpatialSDKExperimentalAPI
  open fun resize(
      newPanelSurface: PanelSurface,
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null
  ) {
    // Fields are updated before any resizing, so getSurface and the pre-draw size check both see
    // the new values.
    widthInPx = newWidthInPx
    heightInPx = newHeightInPx
    surfaceDPI = dpi
    panelSurface = newPanelSurface
    val onContentReady = onResizedContentReady

    // A one-shot guard: when both a container and a virtual display exist, the callback still
    // fires only once.
    var contentReadyInvoked = false

    fun contentReady() {
      if (!contentReadyInvoked) {
        contentReadyInvoked = true
        onContentReady?.invoke()
      }
    }

    var displayResized = false

    // A failed container resize is logged and leaves displayResized false for this branch, so the
    // callback may then come only from the virtual-display branch or the fallback below.
    val localTaskContainer = taskContainer
    if (localTaskContainer != null) {
      try {
        localTaskContainer.resize(newWidthInPx, newHeightInPx, dpi)
        localTaskContainer.setSurface(getSurface())
        contentReady()
        displayResized = true
      } catch (e: Exception) {
        logger.errorWithContext {
          "Failed to resize TaskContainer" to mapOf("exception" to e.toString())
        }
      }
    }

    val localVirtualDisplay = virtualDisplay
    if (localVirtualDisplay != null) {
      // Set before trying, because a failed resize is followed by a full recreation that still
      // yields a display.
      displayResized = true
      if (!resizeVirtualDisplay(
          localVirtualDisplay,
          newWidthInPx,
          newHeightInPx,
          dpi,
          { contentReady() },
          resizeReadinessHandler)) {
        // After recreation, contentReady fires at once without waiting for the new view's layout.
        recreateVirtualDisplay()
        contentReady()
      }
    }

    // With no backing at all, the callback still fires, so callers waiting on it are not left
    // hanging.
    if (!displayResized) {
      logger.warn { "PanelDisplay.resize() called but no TaskContainer or VirtualDisplay exists" }
      contentReady()
    }
  }

  private fun resizeVirtualDisplay(
      localVirtualDisplay: VirtualDisplay,
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: () -> Unit,
      resizeReadinessHandler: PanelResizeReadinessHandler?
  ): Boolean {
    // The old surface is detached, the display is resized and then the current Surface is
    // attached. Because the relayout call is inside the try, an exception there also returns false
    // and triggers recreation.
    return try {
      localVirtualDisplay.surface = null
      localVirtualDisplay.resize(newWidthInPx, newHeightInPx, dpi)
      localVirtualDisplay.surface = getSurface()
      relayoutRootView(onResizedContentReady, resizeReadinessHandler)
      true
    } catch (e: Exception) {
      logger.errorWithContext {
        "Failed to resize VirtualDisplay" to mapOf("exception" to e.toString())
      }
      false
    }
  }

  private fun relayoutRootView(
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null
  ) {
    // Readiness tracking is set up before layout is requested, so the pre-draw listener sees the
    // layout pass caused below. A supplied handler takes over waiting, and with no rootView the
    // callback fires at once.
    onResizedContentReady?.let { onReady ->
      if (resizeReadinessHandler == null) {
        scheduleAfterResizedContentReady(rootView, onReady)
      } else {
        rootView?.let { resizeReadinessHandler.awaitReady(it) { onReady() } } ?: onReady()
      }
    }

    rootView?.let { it ->
      val lp = it.layoutParams ?: ViewGroup.LayoutParams(0, 0)
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT
      lp.height = ViewGroup.LayoutParams.MATCH_PARENT
      it.layoutParams = lp
      it.requestLayout()
      it.invalidate()
    }

    val window = presentation?.window
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      window.decorView.requestLayout()
      window.decorView.invalidate()
    }
  }

  private fun scheduleAfterResizedContentReady(view: View?, onReady: () -> Unit) {
    // With no live, attached view there is no frame to wait for, so the callback runs immediately.
    if (view == null || !view.isAttachedToWindow || !view.viewTreeObserver.isAlive) {
      onReady()
      return
    }

    // Three triggers can call resolve: detach, frame commit and the backstop timeout. The flag
    // lets only the first one call onReady and remove the listeners.
    var resolved = false
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    var attachListener: View.OnAttachStateChangeListener? = null

    fun cleanup() {
      val observer = view.viewTreeObserver
      if (observer.isAlive) {
        preDrawListener?.let { observer.removeOnPreDrawListener(it) }
      }
      attachListener?.let { view.removeOnAttachStateChangeListener(it) }
    }

    fun resolve() {
      if (resolved) {
        return
      }
      resolved = true
      cleanup()
      onReady()
    }

    attachListener =
        object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(v: View) = Unit

          override fun onViewDetachedFromWindow(v: View) {
            resolve()
          }
        }
    view.addOnAttachStateChangeListener(attachListener)

    preDrawListener =
        ViewTreeObserver.OnPreDrawListener {
          // Waits for a pre-draw at the new size with no layout pending. For example, after a
          // resize to 800x600, passes that still measure 1024x768 are ignored, and returning true
          // lets those frames draw anyway.
          if (!resolved &&
              view.width == widthInPx &&
              view.height == heightInPx &&
              !view.isLayoutRequested) {
            val observer = view.viewTreeObserver
            if (observer.isAlive) {
              preDrawListener?.let { observer.removeOnPreDrawListener(it) }
            }
            // Cleared so cleanup does not try to remove the listener a second time.
            preDrawListener = null
            // Resolves only after the matching frame has been committed, then posts so that
            // onReady runs on the view's thread.
            view.viewTreeObserver.registerFrameCommitCallback { view.post { resolve() } }
          }
          true
        }

    view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    // Backstop: if no matching frame arrives within RESIZE_READY_BACKSTOP_MS, the callback fires
    // anyway.
    view.postDelayed({ resolve() }, RESIZE_READY_BACKSTOP_MS)
  }

  private fun recreateVirtualDisplay() {
    // Both must be captured first, because initVirtualDisplay overwrites the fields. The new
    // display, presentation and a fresh root view from getView exist before the old ones are
    // dismissed and released.
    val oldVirtualDisplay = virtualDisplay // Save for later.
    val oldPresentation = presentation // Save for later.

    // Possibly with new size parameters and new view contents,
    // so create a new virtual display.
    initVirtualDisplay()

    // Clean up.
    if (oldPresentation != null && oldPresentation.isShowing) {
      oldPresentation.dismiss()
    }
    if (oldVirtualDisplay != null) {
      oldVirtualDisplay.release()
    }
  }

  /**
   * Every backing is dismissed, closed or released and then nulled, so a later dispatchEvent finds
   * no path and a later resize only logs a warning. shutdown lets injections already queued run to
   * completion.
   */
  open fun destroy() {
    if (presentation != null && requireNotNull(presentation).isShowing) {
      requireNotNull(presentation).dismiss()
    }
    presentation = null
    if (taskContainer != null) {
      requireNotNull(taskContainer).close()
    }
    taskContainer = null
    if (virtualDisplay != null) {
      requireNotNull(virtualDisplay).release()
    }
    virtualDisplay = null
    rootView = null
    inputExecutor.shutdown()
    (mExecutor as? ExecutorService)?.shutdown()
  }

  companion object {
    internal val logger =
        SpatialLogger.scoped(SpatialLogger.Category.PANEL, "PanelDisplay")
    /**
     * Upper bound in milliseconds on how long resize waits for a committed frame at the new size.
     */
    private const val RESIZE_READY_BACKSTOP_MS = 500L
  }
}
