// Stand-in for horizonos.app.container.TaskContainerManager of the device OS platform SDK (not on
// Maven Central): the system service that creates TaskContainers. Compile stand-in only; Android's
// getSystemService returns null for it here, so activity panels do not open.
package horizonos.app.container

import android.app.Activity
import android.view.Surface
import java.util.concurrent.Executor

class TaskContainerManager {
  interface TaskContainerCallback {
    fun onAutoReleased(container: TaskContainer)
  }

  fun createTaskContainer(
      activity: Activity,
      width: Int,
      height: Int,
      dpi: Int,
      isProtected: Boolean,
      surface: Surface,
      executor: Executor,
      callback: TaskContainerCallback,
  ): TaskContainer? = null

  fun createTaskContainer(
      activity: Activity,
      width: Int,
      height: Int,
      dpi: Int,
      surface: Surface,
      executor: Executor,
      callback: TaskContainerCallback,
  ): TaskContainer? = null
}
