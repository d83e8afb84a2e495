/*
 * Builds a lookup from integer error code to NativeResult, used when formatting
 * NativeResultException.
 */
@file:JvmName("NativeResultExceptionKt")

package com.meta.spatial.runtime

public val errorCodeMap: Map<Int, NativeResult> = NativeResult.values().associateBy { it.errorCode }
