/*
 * Kept only as a stub under the old package. The error-level deprecation stops any code that uses
 * it from compiling, and because the private constructor's init block throws, no instance can ever
 * be made.
 */
package com.meta.spatial.runtime

/**
 * Please update your import to com.meta.spatial.physics.ScenePhysicsObject. The class has moved to the
 * physics package.
 */
@Deprecated(
    message =
        "ScenePhysicsObject has moved to com.meta.spatial.physics package. Update your import to: import com.meta.spatial.physics.ScenePhysicsObject. See the KDoc above for full migration guide.",
    replaceWith = ReplaceWith("ScenePhysicsObject", "com.meta.spatial.physics.ScenePhysicsObject"),
    level = DeprecationLevel.ERROR)
public class ScenePhysicsObject private constructor() {
  init {
    throw UnsupportedOperationException(
        "ScenePhysicsObject has moved to com.meta.spatial.physics package. Update your import to: import com.meta.spatial.physics.ScenePhysicsObject")
  }
}
