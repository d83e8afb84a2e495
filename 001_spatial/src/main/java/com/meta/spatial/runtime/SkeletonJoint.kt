/*
 * Holds one skeleton joint: its own index, its parent joint's index and its pose.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialSDKExperimentalAPI

@DoNotStrip
@SpatialSDKExperimentalAPI
public data class SkeletonJoint(public val jointIndex: Int, public val parentJointIndex: Int, public val pose: Pose)
