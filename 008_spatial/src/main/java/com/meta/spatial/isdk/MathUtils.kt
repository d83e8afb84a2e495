/*
 * Provides a linear interpolation helper, sRGB-to-linear color conversion, and a stateless Resize
 * group that turns a corner drag into new panel dimensions and scale. The Resize signatures chain
 * together. A ray hit on the panel plane gives a local delta, which becomes target dimensions in
 * meters. Those are clamped to bounds, eased toward the target over frames, and finally converted
 * back into a scale relative to the base dimensions. The only carried state is the current
 * smoothed size, which the caller passes in and gets back.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object MathUtils {
    /**
     * Linearly interpolates between two values.
     * @param start The starting value.
     * @param end The ending value.
     * @param fraction The interpolation fraction (0 to 1).
     * @return The interpolated value.
     */
    fun lerp(start: Float, end: Float, fraction: Float): Float {
        // Fraction is not clamped, so values outside 0..1 extrapolate: start 2, end 6 gives 3 at
        // 0.25 and 10 at 2.
        return start + (end - start) * fraction
    }

    /**
     * Converts a standard sRGB float component to a linear component.
     * This uses the formula for the sRGB transfer function (gamma correction).
     * @param standardFloat The standard sRGB float component (0.0f to 1.0f).
     * @return The linear float component.
     */
    fun standardToLinearFloat(standardFloat: Float): Float {
        // Inputs at or below the threshold, including negatives, use the linear segment; above it
        // the power curve applies, e.g. 0.5 maps to about 0.214.
        return if (standardFloat <= 0.04045f) {
            standardFloat / 12.92f
        } else {
            ((standardFloat + 0.055f) / 1.055f).pow(2.4f)
        }
    }

    /**
     * Converts a [Vector4] from standard sRGB to linear RGB.
     * The alpha component is not modified.
     * @param standardRGBA The [Vector4] in standard sRGB format.
     * @return A new [Vector4] with linear RGB components and original alpha.
     */
    fun standardToLinearRGBA(standardRGBA: Vector4): Vector4 {
        return Vector4(
            standardToLinearFloat(standardRGBA.x),
            standardToLinearFloat(standardRGBA.y),
            standardToLinearFloat(standardRGBA.z),
            standardRGBA.w
        )
    }

    object Resize {
        /**
         * Smallest per-call move of a smoothed dimension, so easing reaches its target in a finite
         * number of steps instead of approaching it forever.
         */
        private const val MINIMUM_STEP_SIZE_METERS: Float = 0.001f

        /**
         * The direction need not be unit length because t scales with it: origin (0,0,0),
         * direction (0,0,2), plane through (0,0,4) with normal (0,0,1) gives denominator 2,
         * numerator 4, t 2, hit (0,0,4).
         */
        fun projectRayOntoPlane(
            rayOrigin: Vector3,
            rayDirection: Vector3,
            planePoint: Vector3,
            planeNormal: Vector3,
        ): Vector3? {
            // plane equation: dot(planeNormal, X - planePoint) = 0
            // ray equation: X = rayOrigin + t * rayDirection

            // denominator = dot(planeNormal, rayDirection)
            // dot product = 0 means ray is parallel to plane
            // thus no intersection
            val denominator = rayDirection.x * planeNormal.x +
                    rayDirection.y * planeNormal.y +
                    rayDirection.z * planeNormal.z
            // Rejects near-parallel rays before dividing, which would otherwise yield huge or
            // infinite t.
            if (abs(denominator) < 0.0001f) { // Ray is parallel or very close to parallel
                return null
            }

            // numerator = dot(planeNormal, planePoint - rayOrigin)
            val p0MinusRayOrigin = Vector3(
                planePoint.x - rayOrigin.x,
                planePoint.y - rayOrigin.y,
                planePoint.z - rayOrigin.z
            )
            val numerator = p0MinusRayOrigin.x * planeNormal.x +
                    p0MinusRayOrigin.y * planeNormal.y +
                    p0MinusRayOrigin.z * planeNormal.z

            val t = numerator / denominator

            // If t is negative, the intersection is behind the ray origin
            if (t < 0) {
                // A t of exactly zero is kept, so an origin lying on the plane returns the origin
                // itself.
                return null
            }

            // Intersection point X = rayOrigin + t * rayDirection
            val scaledRayDirection = Vector3(
                rayDirection.x * t,
                rayDirection.y * t,
                rayDirection.z * t
            )

            return Vector3(
                rayOrigin.x + scaledRayDirection.x,
                rayOrigin.y + scaledRayDirection.y,
                rayOrigin.z + scaledRayDirection.z
            )
        }

        fun calculateTargetDimensions(
            localDelta: Vector3,
            corner: HandleSegmentType,
            sensitivity: Float,
            baseDimensions: Vector2,
            startScale: Vector3,
            preserveAspectRatio: Boolean,
        ): Vector2 {
            // Signs make each corner grow when dragged away from the panel: left corners grow with
            // negative x, top corners with positive y, bottom corners with negative y; any other
            // segment type yields zero offsets and leaves the current size unchanged.
            val (xMetersOffset, yMetersOffset) = when (corner) {
                HandleSegmentType.RESIZE_CORNER_TOP_LEFT -> {
                    val xOffset = localDelta.x * -sensitivity
                    val yOffset = localDelta.y * sensitivity
                    Pair(xOffset, yOffset)
                }

                HandleSegmentType.RESIZE_CORNER_TOP_RIGHT -> {
                    val xOffset = localDelta.x * sensitivity
                    val yOffset = localDelta.y * sensitivity
                    Pair(xOffset, yOffset)
                }

                HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT -> {
                    val xOffset = localDelta.x * -sensitivity
                    val yOffset = localDelta.y * -sensitivity
                    Pair(xOffset, yOffset)
                }

                HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT -> {
                    val xOffset = localDelta.x * sensitivity
                    val yOffset = localDelta.y * -sensitivity
                    Pair(xOffset, yOffset)
                }

                else -> Pair(0.0f, 0.0f)
            }

            // The current size is base size times the scale captured at drag start, so offsets are
            // added to that start size rather than accumulating.
            val currentWidthMeters = baseDimensions.x * startScale.x
            val currentHeightMeters = baseDimensions.y * startScale.y
            val targetWidth: Float
            val targetHeight: Float

            if (preserveAspectRatio) {
                val combinedMetersOffset = xMetersOffset + yMetersOffset
                val aspectRatio = baseDimensions.x / baseDimensions.y
                // The summed offset is split by the base aspect ratio, e.g. base 2x1 (ratio 2)
                // with combined offset 0.3 adds 0.2 to width and 0.1 to height.
                val widthGrowth = combinedMetersOffset * (aspectRatio / (aspectRatio + 1f))
                val heightGrowth = combinedMetersOffset * (1f / (aspectRatio + 1f))
                targetWidth = currentWidthMeters + widthGrowth
                targetHeight = currentHeightMeters + heightGrowth

            } else {
                targetWidth = currentWidthMeters + xMetersOffset
                targetHeight = currentHeightMeters + yMetersOffset
            }

            return Vector2(targetWidth, targetHeight)
        }

        fun clampDimensionsToBounds(
            targetDimensions: Vector2,
            minDimensions: Vector2,
            maxDimensions: Vector2,
            aspectRatio: Float?,
            baseDimensions: Vector2,
        ): Vector2 {
            var clampedX: Float
            var clampedY: Float
            val minWidth = minDimensions.x
            val maxWidth = maxDimensions.x
            val minHeight = minDimensions.y
            val maxHeight = maxDimensions.y
            // Only nullness of aspectRatio matters here; the kept ratio is always that of
            // baseDimensions.
            if (aspectRatio != null) {
                val rawScaleX = targetDimensions.x / baseDimensions.x
                val rawScaleY = targetDimensions.y / baseDimensions.y
                val rawDominantScale = (rawScaleX + rawScaleY) / 2f
                val minScaleX = minWidth / baseDimensions.x
                val maxScaleX = maxWidth / baseDimensions.x
                val minScaleY = minHeight / baseDimensions.y
                val maxScaleY = maxHeight / baseDimensions.y
                // Scale limits are the intersection of both axes' ranges; if the minimum exceeds
                // the maximum, the outer max makes the minimum win. Example: base 2x1, target
                // 3x1.2 averages to scale 1.35; limits 0.5 and 2 leave it, giving 2.7x1.35.
                val combinedMinScale = max(minScaleX, minScaleY)
                val combinedMaxScale = min(maxScaleX, maxScaleY)
                val clampedDominantScale =
                    max(combinedMinScale, min(combinedMaxScale, rawDominantScale))
                clampedX = baseDimensions.x * clampedDominantScale
                clampedY = baseDimensions.y * clampedDominantScale
            } else {
                // Axes clamp independently, so the aspect ratio may change; if a minimum exceeds
                // its maximum, the minimum wins.
                clampedX = max(minWidth, min(maxWidth, targetDimensions.x))
                clampedY = max(minHeight, min(maxHeight, targetDimensions.y))
            }
            return Vector2(clampedX, clampedY)
        }

        fun applySmoothingToDimensions(
            targetDimensions: Vector2,
            currentSmoothedDimensions: Vector2,
            deltaTimeSeconds: Float,
            decayCoefficient: Float,
        ): Vector2 {
            // Exponential decay keeps easing independent of frame rate: decay 10 and a 0.1 s frame
            // give a factor of about 0.632 of the remaining gap.
            val smoothingFactor = 1f - exp(-decayCoefficient * deltaTimeSeconds)
            val targetSmoothedWidth =
                calculateLazyDimension(
                    targetDimensions.x,
                    currentSmoothedDimensions.x,
                    smoothingFactor,
                )
            val targetSmoothedHeight =
                calculateLazyDimension(
                    targetDimensions.y,
                    currentSmoothedDimensions.y,
                    smoothingFactor,
                )

            return Vector2(targetSmoothedWidth, targetSmoothedHeight)
        }

        fun calculateScaleFromDimensions(
            smoothedDimensions: Vector2,
            baseDimensions: Vector2,
            startScaleZ: Float,
            preserveAspectRatio: Boolean,
        ): Vector3 {
            val newScaleX = smoothedDimensions.x / baseDimensions.x
            val newScaleY = smoothedDimensions.y / baseDimensions.y
            // Averaging the two axis scales restores a uniform scale when raw dimensions drifted
            // from the base ratio; depth scale is always carried over from the start.
            if (preserveAspectRatio) {
                val uniformScaleFactor = (newScaleX + newScaleY) / 2f
                return Vector3(uniformScaleFactor, uniformScaleFactor, startScaleZ)
            } else {
                return Vector3(newScaleX, newScaleY, startScaleZ)
            }
        }

        /**
         * Moves current toward target by smoothingFactor of the gap, never less than the minimum
         * step and never past the target.
         */
        private fun calculateLazyDimension(
            target: Float,
            current: Float,
            smoothingFactor: Float,
        ): Float {
            val difference = target - current
            var value = difference * smoothingFactor
            // Tiny steps are raised to the minimum in the same direction: target 1.0, current
            // 0.9995, factor 0.5 gives 0.00025, raised to 0.001.
            if (value < 0 && value > -MINIMUM_STEP_SIZE_METERS) {
                value = -MINIMUM_STEP_SIZE_METERS
            } else if (value > 0 && value < MINIMUM_STEP_SIZE_METERS) {
                value = MINIMUM_STEP_SIZE_METERS
            }
            // A step that reaches or overshoots the gap snaps to target, as in the example above;
            // a zero gap also returns target, otherwise target 1.2, current 1.0, factor 0.632
            // gives 1.1264.
            return if (value == 0f || value.absoluteValue >= difference.absoluteValue) target
            else current + value
        }
    }
}
