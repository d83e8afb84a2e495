// Stand-in for androidx.compose.ui.platform.ComposeView, ViewCompositionStrategy and LocalContext
// (Android only, compose ui-android, which no public registry serves for the JVM). The content is
// composed with Compose Desktop in an ImageComposeScene the size of the view: drawing the view
// draws the scene's image (renderToPng gives it as a PNG), and touch and hover events reach the
// scene as pointer events.
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** The Android [Context] of the view hosting the composition. */
val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf {
  error("CompositionLocal LocalContext not present")
}

class ComposeView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
  private var content: (@Composable () -> Unit)? = null
  private var scene: ImageComposeScene? = null
  private var disposeStrategy: () -> Unit = ViewCompositionStrategy.Default.installFor(this)
  private val startNanos = System.nanoTime()

  init {
    setWillNotDraw(false)
  }

  val hasComposition: Boolean
    get() = scene != null

  fun setContent(content: @Composable () -> Unit) {
    this.content = content
    val current = scene
    if (current != null) current.setContent(provided(content))
    else if (isAttachedToWindow) createComposition()
    invalidate()
  }

  fun setViewCompositionStrategy(strategy: ViewCompositionStrategy) {
    disposeStrategy()
    disposeStrategy = strategy.installFor(this)
  }

  /**
   * Composes the content in a scene of the view's size; waits until the view has a size, and
   * composes nothing once the view tree's lifecycle is destroyed.
   */
  fun createComposition() {
    val content = content ?: return
    if (scene != null || width == 0 || height == 0) return
    val lifecycle = ViewTreeLifecycleOwner.get(this)?.lifecycle
    if (lifecycle?.currentState == Lifecycle.State.DESTROYED) return
    scene =
        ImageComposeScene(
            width, height, Density(resources.displayMetrics.density), content = provided(content))
  }

  fun disposeComposition() {
    scene?.close()
    scene = null
  }

  private fun provided(content: @Composable () -> Unit): @Composable () -> Unit = {
    val owner = ViewTreeLifecycleOwner.get(this)
    if (owner != null) {
      CompositionLocalProvider(
          LocalContext provides context, LocalLifecycleOwner provides owner, content = content)
    } else {
      CompositionLocalProvider(LocalContext provides context, content = content)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    createComposition()
  }

  // A scene's image has a fixed size, so a resized view composes its content afresh.
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (scene != null || isAttachedToWindow) {
      disposeComposition()
      createComposition()
    }
  }

  /** Composes pending changes and renders the content at the view's current size. */
  fun renderImage(): Image? {
    createComposition()
    val scene = scene ?: return null
    return scene.render(System.nanoTime() - startNanos)
  }

  /** The rendered content as PNG bytes, or null when nothing has been set. */
  fun renderToPng(): ByteArray? = renderImage()?.encodeToData(EncodedImageFormat.PNG)?.bytes

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val image = renderImage() ?: return
    val pixels = IntArray(image.width * image.height)
    image.toComposeImageBitmap().readPixels(pixels)
    val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    canvas.drawBitmap(bitmap, 0f, 0f, null)
    if (scene?.hasInvalidations() == true) postInvalidate()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val type =
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN,
          MotionEvent.ACTION_POINTER_DOWN -> PointerEventType.Press
          MotionEvent.ACTION_UP,
          MotionEvent.ACTION_POINTER_UP -> PointerEventType.Release
          MotionEvent.ACTION_MOVE -> PointerEventType.Move
          else -> return false
        }
    return sendPointer(type, PointerType.Touch, event)
  }

  override fun onHoverEvent(event: MotionEvent): Boolean {
    val type =
        when (event.actionMasked) {
          MotionEvent.ACTION_HOVER_ENTER -> PointerEventType.Enter
          MotionEvent.ACTION_HOVER_MOVE -> PointerEventType.Move
          MotionEvent.ACTION_HOVER_EXIT -> PointerEventType.Exit
          else -> return false
        }
    return sendPointer(type, PointerType.Mouse, event)
  }

  @OptIn(ExperimentalComposeUiApi::class)
  private fun sendPointer(type: PointerEventType, pointer: PointerType, event: MotionEvent): Boolean {
    if (renderImage() == null) return false
    val scene = scene ?: return false
    scene.sendPointerEvent(type, Offset(event.x, event.y), timeMillis = event.eventTime, type = pointer)
    invalidate()
    return true
  }
}

/** When a [ComposeView] disposes its composition. */
fun interface ViewCompositionStrategy {
  /** Installs this strategy on [view] and returns a function that uninstalls it. */
  fun installFor(view: ComposeView): () -> Unit

  companion object {
    val Default: ViewCompositionStrategy
      get() = DisposeOnDetachedFromWindow
  }

  /** Disposes the composition when the view is detached from its window. */
  object DisposeOnDetachedFromWindow : ViewCompositionStrategy {
    override fun installFor(view: ComposeView): () -> Unit {
      val listener =
          object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) = view.disposeComposition()
          }
      view.addOnAttachStateChangeListener(listener)
      return { view.removeOnAttachStateChangeListener(listener) }
    }
  }

  /**
   * Disposes the composition when the lifecycle of the view tree's LifecycleOwner, found when the
   * view is attached, is destroyed.
   */
  object DisposeOnViewTreeLifecycleDestroyed : ViewCompositionStrategy {
    override fun installFor(view: ComposeView): () -> Unit {
      if (view.isAttachedToWindow) return observe(view)
      var uninstall: () -> Unit = {}
      val listener =
          object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
              view.removeOnAttachStateChangeListener(this)
              uninstall = observe(view)
            }

            override fun onViewDetachedFromWindow(v: View) {}
          }
      view.addOnAttachStateChangeListener(listener)
      uninstall = { view.removeOnAttachStateChangeListener(listener) }
      return { uninstall() }
    }

    private fun observe(view: ComposeView): () -> Unit {
      val lifecycle =
          checkNotNull(ViewTreeLifecycleOwner.get(view)) {
                "View tree for $view has no ViewTreeLifecycleOwner"
              }
              .lifecycle
      val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) view.disposeComposition()
      }
      lifecycle.addObserver(observer)
      return { lifecycle.removeObserver(observer) }
    }
  }
}
