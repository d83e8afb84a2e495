// Stand-in for androidx.savedstate.ViewTreeSavedStateRegistryOwner (Android only, savedstate AAR):
// the owner is kept per view and found by walking up the parent chain, as on Android.
package androidx.savedstate

import android.view.View
import java.util.WeakHashMap

private val savedStateOwners = WeakHashMap<View, SavedStateRegistryOwner?>()

fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateRegistryOwner?) {
  savedStateOwners[this] = owner
}

fun View.findViewTreeSavedStateRegistryOwner(): SavedStateRegistryOwner? {
  var current: Any? = this
  while (current is View) {
    savedStateOwners[current]?.let {
      return it
    }
    current = current.parent
  }
  return null
}
