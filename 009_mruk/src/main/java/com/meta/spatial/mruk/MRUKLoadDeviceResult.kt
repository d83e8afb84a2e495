package com.meta.spatial.mruk

/**
 * A result of the [MRUKFeature.loadSceneFromDevice] invocation. Native error codes are mapped to the
 * matching entries; anything else becomes [ERROR_UNKNOWN].
 */
enum class MRUKLoadDeviceResult {
  /** The load completed without an error. */
  SUCCESS,

  /** No rooms were found, equivalent to [MRUKNativeResult.ERROR_NO_ROOMS_FOUND]. */
  ERROR_NO_ROOMS_FOUND,

  /** Insufficient resources, equivalent to [MRUKNativeResult.ERROR_INSUFFICIENT_RESOURCES]. */
  ERROR_INSUFFICIENT_RESOURCES,

  /** Storage is at capacity, equivalent to [MRUKNativeResult.ERROR_STORAGE_AT_CAPACITY]. */
  ERROR_STORAGE_AT_CAPACITY,

  /** Not enough area scanned, equivalent to [MRUKNativeResult.ERROR_INSUFFICIENT_VIEW]. */
  ERROR_INSUFFICIENT_VIEW,

  /**
   * The app doesn't have permission to access scene data, equivalent to
   * [MRUKNativeResult.ERROR_PERMISSION_INSUFFICIENT].
   */
  ERROR_PERMISSION_INSUFFICIENT,

  /** The request was rate limited, equivalent to [MRUKNativeResult.ERROR_RATE_LIMITED]. */
  ERROR_RATE_LIMITED,

  /** Low light conditions, equivalent to [MRUKNativeResult.ERROR_TOO_DARK]. */
  ERROR_TOO_DARK,

  /** Too bright light conditions, equivalent to [MRUKNativeResult.ERROR_TOO_BRIGHT]. */
  ERROR_TOO_BRIGHT,

  /** Any other error, including failures that carry no native error code. */
  ERROR_UNKNOWN
}
