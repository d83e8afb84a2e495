// Stand-in for androidx.lifecycle.ViewTreeLifecycleOwner and ViewTreeViewModelStoreOwner (Android
// only, lifecycle-runtime / lifecycle-viewmodel AARs): owners are kept per view and found by walking
// up the parent chain, as on Android.
package androidx.lifecycle

import android.view.View
import java.util.WeakHashMap

object ViewTreeLifecycleOwner {
  private val owners = WeakHashMap<View, LifecycleOwner?>()

  @JvmStatic
  fun set(view: View, lifecycleOwner: LifecycleOwner?) {
    owners[view] = lifecycleOwner
  }

  @JvmStatic fun get(view: View): LifecycleOwner? = findUp(view, owners)
}

object ViewTreeViewModelStoreOwner {
  private val owners = WeakHashMap<View, ViewModelStoreOwner?>()

  @JvmStatic
  fun set(view: View, viewModelStoreOwner: ViewModelStoreOwner?) {
    owners[view] = viewModelStoreOwner
  }

  @JvmStatic fun get(view: View): ViewModelStoreOwner? = findUp(view, owners)
}

internal fun <T> findUp(view: View, owners: Map<View, T?>): T? {
  var current: Any? = view
  while (current is View) {
    owners[current]?.let {
      return it
    }
    current = current.parent
  }
  return null
}
