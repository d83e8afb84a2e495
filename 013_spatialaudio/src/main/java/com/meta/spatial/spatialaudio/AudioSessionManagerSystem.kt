package com.meta.spatial.spatialaudio

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.abs

/**
 * System that manages audio entity sessions. This system serves two primary purposes:
 * 1. Maps registered ids to audio session ids and registers the sessions with the native audio
 *    manager
 * 2. Tracks active spatial audio entities in the scene and sends their positions and orientations
 *    relative to the viewer to native
 */
class AudioSessionManagerSystem : SystemBase() {

  // Handle to the native audio manager
  private var audioManagerHandle: Long? = null

  fun setAudioManagerHandle(handle: Long) {
    this.audioManagerHandle = handle
  }

  // Native calls
  private external fun nativeRegisterSoundfieldSessionId(
      audioManagerHandle: Long,
      sessionId: Int,
      audioType: Int
  )

  private external fun nativeRegisterObjectSessionId(
      audioManagerHandle: Long,
      sessionId: Int,
      audioType: Int
  )

  private external fun nativeSetSoundfieldOrientation(
      audioManagerHandle: Long,
      sessionId: Int,
      w: Float,
      x: Float,
      y: Float,
      z: Float
  )

  private external fun nativeSetStereoObjectPosition(
      audioManagerHandle: Long,
      sessionId: Int,
      leftX: Float,
      leftY: Float,
      leftZ: Float,
      rightX: Float,
      rightY: Float,
      rightZ: Float
  )

  private external fun nativeSetMonoObjectPosition(
      audioManagerHandle: Long,
      sessionId: Int,
      x: Float,
      y: Float,
      z: Float
  )

  private external fun nativeUnregisterSessionId(audioManagerHandle: Long, sessionId: Int)

  // Convert soundfield AudioType to native audio type int
  private fun convertSoundfieldAudioTypeToNative(audioType: AudioType): Int {
    return when (audioType) {
      (AudioType.SOUNDFIELD) -> 40000
      (AudioType.AMBISONIC_ORDER_1) -> 1
      (AudioType.AMBISONIC_ORDER_2) -> 2
      (AudioType.AMBISONIC_ORDER_3) -> 3
      else -> -1 // Invalid audio type
    }
  }

  // Convert object AudioType to native audio type int
  private fun convertObjectAudioTypeToNative(audioType: AudioType): Int {
    return when (audioType) {
      (AudioType.MONO) -> 0
      (AudioType.STEREO) -> 1
      else -> -1 // Invalid audio type
    }
  }

  // Determine if an audio type is an object audio type
  private fun isObjectAudioType(audioType: AudioType): Boolean {
    return audioType == AudioType.MONO || audioType == AudioType.STEREO
  }

  // Manage audio session ids
  private val audioSessionIdManager = AudioSessionIdManager()

  private val LOG_TAG = "AudioSessionManagerSystem"

  private val entityToSessionMap = mutableMapOf<Long, Pair<Int, AudioType>>()

  /**
   * Must be called before any entity carrying this registerId is processed, otherwise execute
   * throws for that entity.
   */
  fun registerAudioSessionId(registerId: Int, sessionId: Int) {
    audioSessionIdManager.registerSessionId(registerId, sessionId)
  }

  /**
   * Two passes over the same query, so that every session is registered with native before any
   * position or orientation for it is sent in this call.
   */
  override fun execute() {
    // Without a handle nothing is registered or updated, and this repeats on every call until
    // setAudioManagerHandle is called.
    if (this.audioManagerHandle == null) {
      Log.e(LOG_TAG, "Audio manager handle is null")
      return
    }

    val safeAudioManagerHandle = this.audioManagerHandle!!

    // First Pass: Register or unregister audio session ids if needed
    for (entity in Query.where { has(AudioSessionId.id) }.eval()) {
      val audioSessionId: AudioSessionId = entity.getComponent()

      // Map the registerId to the session id
      val registerId = audioSessionId.audioSessionId

      // An unregistered id aborts the whole pass with an exception, not just this entity.
      val localAudioSessionId = audioSessionIdManager.getSessionId(registerId)
      if (localAudioSessionId == null) {
        throw IllegalArgumentException(
            "The audio session id ${audioSessionId.audioSessionId} is not registered")
      }

      // Get current session info if it exists
      val currentSessionInfo = entityToSessionMap[entity.id]

      // Native registration happens only when an entity is new or its session id or type changed,
      // not on every call.
      if (currentSessionInfo != null &&
          currentSessionInfo.first == localAudioSessionId &&
          currentSessionInfo.second == audioSessionId.type) {
        // Session ID and type haven't changed, continue to next entity
        continue
      }

      // Given the continue above, this is reached with a non-null entry only when something
      // changed. The old session is unregistered before the new one is registered, because the new
      // id may equal the old one with only the type changed.
      if (currentSessionInfo != null &&
          (currentSessionInfo.first != localAudioSessionId ||
              currentSessionInfo.second != audioSessionId.type)) {
        // Session ID or type has changed, unregister the old session ID
        nativeUnregisterSessionId(safeAudioManagerHandle, currentSessionInfo.first)
        Log.i(LOG_TAG, "Unregistering session ${currentSessionInfo.first}")
      }
      // The map is updated before the native call, so delete unregisters whichever session was
      // registered last.
      entityToSessionMap[entity.id] = Pair(localAudioSessionId, audioSessionId.type)

      // MONO and STEREO use the object converter, and every other type uses the soundfield
      // converter. A type neither converter knows is sent as -1.
      if (isObjectAudioType(audioSessionId.type)) {
        nativeRegisterObjectSessionId(
            safeAudioManagerHandle,
            localAudioSessionId,
            convertObjectAudioTypeToNative(audioSessionId.type))
      } else {
        nativeRegisterSoundfieldSessionId(
            safeAudioManagerHandle,
            localAudioSessionId,
            convertSoundfieldAudioTypeToNative(audioSessionId.type))
      }
      Log.i(LOG_TAG, "Registering new session ${localAudioSessionId}")
    }

    // Second Pass: Iterate through all audio entities and send position updates to native
    val headPose = getScene().getViewerPose()
    for (entity in Query.where { has(AudioSessionId.id) }.eval()) {
      val audioSessionId: AudioSessionId = entity.getComponent()

      // Map the registerId to the session id
      val registerId = audioSessionId.audioSessionId
      // Repeats the first-pass check; after the first pass this only fails if the manager mapping
      // changed in between.
      val localAudioSessionId = audioSessionIdManager.getSessionId(registerId)
      if (localAudioSessionId == null) {
        throw IllegalArgumentException(
            "The audio session id ${audioSessionId.audioSessionId} is not registered")
      }
      val audioEmitterPose: Pose =
          if (entity.hasComponent<Transform>()) {
            getAbsoluteTransform(entity)
          } else {
            // With no Transform the emitter sits at the origin with identity rotation, so its
            // relative pose is the inverse of the head pose.
            Pose()
          }

      // Convert audio emitter pose to head local coordinate system
      val audioPositionRelativeToHead = headPose.inverse() * audioEmitterPose

      when (audioSessionId.type) {
        AudioType.MONO -> {
          nativeSetMonoObjectPosition(
              safeAudioManagerHandle,
              localAudioSessionId,
              audioPositionRelativeToHead.t.x,
              audioPositionRelativeToHead.t.y,
              audioPositionRelativeToHead.t.z)
        }
        AudioType.STEREO -> {
          // Stereo uses the two channel positions instead of the emitter pose, and each is made
          // head-relative separately.
          val (leftWorldPosition, rightWorldPosition1) =
              calculateStereoObjectWorldPositions(entity, audioEmitterPose)

          // Get the local poses for the left and right channels based on the head pose
          val leftPositionRelative = getObjectRelativePose(headPose, leftWorldPosition)
          val rightPositionRelative = getObjectRelativePose(headPose, rightWorldPosition1)

          nativeSetStereoObjectPosition(
              safeAudioManagerHandle,
              localAudioSessionId,
              leftPositionRelative.t.x,
              leftPositionRelative.t.y,
              leftPositionRelative.t.z,
              rightPositionRelative.t.x,
              rightPositionRelative.t.y,
              rightPositionRelative.t.z)
        }

        else -> {
          val orientationType =
              if (entity.hasComponent<SoundfieldOrientation>()) {
                entity.getComponent<SoundfieldOrientation>().type
              } else {
                // Soundfields without a SoundfieldOrientation component default to POSITION.
                SoundfieldOrientationType.POSITION
              }

          val resultQuaternion =
              calculateSoundfieldOrientation(orientationType, audioPositionRelativeToHead)

          nativeSetSoundfieldOrientation(
              safeAudioManagerHandle,
              localAudioSessionId,
              resultQuaternion.w,
              resultQuaternion.x,
              resultQuaternion.y,
              resultQuaternion.z)
        }
      }
    }
  }

  // Calculate the orientation of the soundfield based on its pose relative to the viewer and the
  // type of orientation it should follow
  fun calculateSoundfieldOrientation(
      orientationType: SoundfieldOrientationType,
      relativePose: Pose
  ): Quaternion {
    val relativePosition = relativePose.t

    // POSITION_Y_LOCKED turns only around Y toward the emitter, ORIENTATION_ONLY ignores position,
    // and any other type faces the emitter's direction from the head.
    return when (orientationType) {
      SoundfieldOrientationType.POSITION_Y_LOCKED -> {
        Quaternion.lookRotationAroundY(relativePosition)
      }
      SoundfieldOrientationType.ORIENTATION_ONLY -> {
        relativePose.q
      }
      else -> {
        val directionVector = relativePosition.normalize()

        val upVector = Vector3.Up
        val dotProduct =
            directionVector.x * upVector.x +
                directionVector.y * upVector.y +
                directionVector.z * upVector.z

        val orientation = relativePosition
        // lookRotation's default up is degenerate when the direction is nearly parallel to it, so
        // forward is used as the reference axis instead.
        if (abs(dotProduct) > 0.99999f) {
          // Direction is (anti)parallel to up, so look along forward and rotate to fix the up axis
          val intermediateOrientation = Quaternion.lookRotation(orientation, Vector3.Forward)
          val fixUpRotation = Quaternion(0.0f, 0.0f, 0.0f, 1.0f)
          fixUpRotation.times(intermediateOrientation)
        } else {
          // Regular case
          Quaternion.lookRotation(orientation)
        }
      }
    }
  }

  fun calculateStereoObjectWorldPositions(
      entity: Entity,
      audioEmitterPose: Pose
  ): Pair<Vector3, Vector3> {
    val stereoOffsets: AudioSessionStereoOffsets? =
        entity.tryGetComponent<AudioSessionStereoOffsets>()
    // Default offsets are one unit left and right along local X. For example, an emitter at (0, 0,
    // -2) with identity rotation gives left (-1, 0, -2) and right (1, 0, -2).
    val leftOffsetLocal = stereoOffsets?.left ?: Vector3(-1f, 0f, 0f)
    val rightOffsetLocal = stereoOffsets?.right ?: Vector3(1f, 0f, 0f)
    val mode = stereoOffsets?.mode ?: StereoOffsetMode.LOCAL_SPACE

    val (leftWorldPosition, rightWorldPosition) =
        when (mode) {
          StereoOffsetMode.LOCAL_SPACE -> {
            val left = audioEmitterPose.q.times(leftOffsetLocal)
            val right = audioEmitterPose.q.times(rightOffsetLocal)

            val l = audioEmitterPose.t + left
            val r = audioEmitterPose.t + right
            Pair(l, r)
          }
          StereoOffsetMode.HEAD_LOCKED -> {
            // The offsets are in head space, transform by the head pose from the viewer
            val head = getScene().getViewerPose()
            val left = head.q.times(leftOffsetLocal)
            val right = head.q.times(rightOffsetLocal)
            val l = head.t + left
            val r = head.t + right

            Pair(l, r)
          }

          StereoOffsetMode.WORLD_SPACE -> {

            // The offsets are used directly as world positions, ignoring both the emitter and the
            // head.
            val l = leftOffsetLocal
            val r = rightOffsetLocal
            Pair(l, r)
          }

          StereoOffsetMode.HEAD_RELATIVE -> {
            val headPose = getScene().getViewerPose()
            // Only the emitter's yaw rotates the offsets, but they are centred on the head
            // position, not the emitter.
            val yawOnlyOrientation = audioEmitterPose.q.removePitchAndRoll()
            val left = yawOnlyOrientation.times(leftOffsetLocal)
            val right = yawOnlyOrientation.times(rightOffsetLocal)
            val l = headPose.t + left
            val r = headPose.t + right

            Pair(l, r)
          }
        }

    return Pair(leftWorldPosition, rightWorldPosition)
  }

  // Returns the pose of the object relative to the head for stereo
  private fun getObjectRelativePose(
      headPose: Pose,
      position: Vector3
  ): Pose {
    return headPose.inverse() * Pose(position)
  }

  override fun delete(entity: Entity) {
    // super.delete runs first. If the handle is null, the map entry is kept and the session stays
    // registered.
    super.delete(entity)

    if (audioManagerHandle == null) {
      Log.e(LOG_TAG, "Audio manager handle is null")
      return
    }

    val safeAudioManagerHandle = this.audioManagerHandle!!

    val sessionInfo = entityToSessionMap[entity.id]
    if (sessionInfo != null) {
      nativeUnregisterSessionId(safeAudioManagerHandle, sessionInfo.first)
      entityToSessionMap.remove(entity.id)
    }
  }
}
