/*
 * Lists the result codes that native calls return, each paired with an integer errorCode. Success
 * variants use 0 to 2, failures are negative, and the single warning uses the positive code 9030.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/** Returns a result code to indicate success or an error type. */
@DoNotStrip
public enum class NativeResult(public val errorCode: Int) {
  /**
   * errorCodeMap keys this enum by errorCode through associateBy, so each code must stay unique or
   * the map keeps only the last entry.
   */
  Success(0),
  Success_EventUnavailable(1),
  Success_Pending(2),
  Failure(-1000),
  Failure_InvalidParameter(-1001),
  Failure_NotInitialized(-1002),
  Failure_InvalidOperation(-1003),
  Failure_Unsupported(-1004),
  Failure_NotYetImplemented(-1005),
  Failure_OperationFailed(-1006),
  Failure_InsufficientSize(-1007),
  Failure_DataIsInvalid(-1008),
  Failure_DeprecatedOperation(-1009),
  Failure_ErrorLimitReached(-1010),
  Failure_ErrorInitializationFailed(-1011),
  Failure_RuntimeUnavailable(-1012),
  Failure_HandleInvalid(-1013),
  /**
   * Codes from -2000 and from -9000 group the space-specific failures.
   */
  Failure_SpaceCloudStorageDisabled(-2000),
  Failure_SpaceMappingInsufficient(-2001),
  Failure_SpaceLocalizationFailed(-2002),
  Failure_SpaceNetworkTimeout(-2003),
  Failure_SpaceNetworkRequestFailed(-2004),
  Failure_SpaceComponentNotSupported(-2005),
  Failure_SpaceComponentNotEnabled(-2006),
  Failure_SpaceComponentStatusPending(-2007),
  Failure_SpaceComponentStatusAlreadySet(-2008),
  Failure_SpaceInsufficientResources(-9000),
  Failure_SpaceStorageAtCapacity(-9001),
  Failure_SpaceInsufficientView(-9002),
  Failure_SpacePermissionInsufficient(-9003),
  Failure_SpaceRateLimited(-9004),
  Failure_SpaceTooDark(-9005),
  Failure_SpaceTooBright(-9006),
  Warning_BoundaryVisibilitySuppressionNotAllowed(9030),
}
