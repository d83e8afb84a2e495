/*
 * Holds one Pose of a component as a WatchedPose and serves as its Kotlin property delegate.
 * Construction registers the attribute in component.attributeSlots, and reads first check that the
 * component is not recycled or old. Changes stamp a fresh global update number into both version
 * and component.lastMutationVersion.
 */
package com.meta.spatial.core

import kotlin.reflect.KProperty

class PoseAttribute(
    key: Int,
    component: ComponentBase,
    attributeIndex: Int,
    initialValue: Pose
) : TypedAbstractAttribute<Pose>(key, component, attributeIndex) {
  /** The older form: the slot comes from the companion's attributeKeys; [name] is unused. */
  constructor(name: String, key: Int, component: ComponentBase, initialValue: Pose) :
      this(key, component, component.slotFor(key), initialValue)

  var value: WatchedPose

  init {
    value = WatchedPose(this, initialValue.t, initialValue.q)
    component.attributeSlots[attributeIndex] = this
  }

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Pose {
    checkIfComponentIsRecycled()
    checkIfComponentIsOld()
    return value
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Pose) {
    if (this.value == value) {
      return
    }
    this.value = WatchedPose(this, value.t, value.q)
    val v = GlobalLastUpdate.incAndGet()
    version = v
    component.lastMutationVersion = v
  }

  /**
   * Replaces the value like setValue but leaves both versions untouched. A non-Pose argument
   * throws ClassCastException.
   */
  override fun set(value: Any) {
    val pose = value as Pose
    if (this.value == pose) {
      return
    }
    this.value = WatchedPose(this, pose.t, pose.q)
  }

  override fun get(): Any {
    return value
  }

  fun markDirty(potentialValue: WatchedPose) {
    // The identity check means that edits through a WatchedPose already replaced by a later set
    // are ignored.
    if (potentialValue === this.value) {
      val v = GlobalLastUpdate.incAndGet()
      version = v
      component.lastMutationVersion = v
    }
  }
}
