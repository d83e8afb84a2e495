/*
 * Builder that picks which Pose field a SortCriterion sorts by: codes 0-2 are position x, y, z and
 * 3-6 are orientation w, x, y, z. Each call overwrites propCode and returns this, so the last call
 * in a chain wins.
 */
package com.meta.spatial.core

class PoseSortCriterion(attrId: Int) : SortCriterion(attrId) {
  fun byPositionX(): PoseSortCriterion {
    this.propCode = 0
    return this
  }
  fun byPositionY(): PoseSortCriterion {
    this.propCode = 1
    return this
  }
  fun byPositionZ(): PoseSortCriterion {
    this.propCode = 2
    return this
  }
  fun byOrientationW(): PoseSortCriterion {
    this.propCode = 3
    return this
  }
  fun byOrientationX(): PoseSortCriterion {
    this.propCode = 4
    return this
  }
  fun byOrientationY(): PoseSortCriterion {
    this.propCode = 5
    return this
  }
  fun byOrientationZ(): PoseSortCriterion {
    this.propCode = 6
    return this
  }
}
