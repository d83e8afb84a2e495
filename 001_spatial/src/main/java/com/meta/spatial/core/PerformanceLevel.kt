/*
 * Defines three performance levels, each carrying an integer value from one to three.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
enum class PerformanceLevel(val value: Int) {
  SUSTAINED_LOW(1),
  SUSTAINED_HIGH(2),
  BOOST_HINT(3),
}
