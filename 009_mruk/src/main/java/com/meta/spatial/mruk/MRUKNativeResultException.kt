package com.meta.spatial.mruk

import com.meta.spatial.core.DoNotStrip

/**
 * MRUKNativeResultException carries an error code returned by the native MRUK interface.
 */
@DoNotStrip
public class MRUKNativeResultException(
  public val errorCode: Int,
) : Exception("MRUKNativeResultException: ${MRUKNativeResult.findByValue(errorCode)}")
