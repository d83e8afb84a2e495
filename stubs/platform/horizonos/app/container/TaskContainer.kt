// Stand-in for horizonos.app.container.TaskContainer of the device OS platform SDK (not on Maven
// Central): a task shown in a panel surface. Compile stand-in only; the SDK reaches it through
// TaskContainerManager, which no host here provides.
package horizonos.app.container

import android.content.ComponentName
import android.content.Intent
import android.view.MotionEvent
import android.view.Surface

class TaskContainer : AutoCloseable {
  val topActivity: ComponentName? = null

  fun startActivity(intent: Intent) {}

  fun injectMotionEvent(event: MotionEvent) {}

  fun resize(width: Int, height: Int, dpi: Int) {}

  fun setSurface(surface: Surface) {}

  override fun close() {}
}
