// Stand-in for the native side of com.meta.spatial.core's SpatialInterface (the OpenXR app),
// PakManager (pak content reader), CpuProfiler, DebugUtils and DataModelTestSync, and of
// com.meta.spatial.introspection.NativeIntrospectionRegistry (no native nodes).
package com.meta.spatial.stubs.engine

import android.content.Context
import android.os.SystemClock
import com.meta.spatial.core.Entity
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.TransformParent
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer

@Implements(className = "com.meta.spatial.core.SpatialInterface", isInAndroidSdk = false)
class ShadowSpatialInterface {
  private var context: Context? = null
  private var sessionState = 0
  private var volume = Vector3(0f)

  @Implementation
  fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long {
    this.context = context
    // The display paces the frame loop, as waiting for the next frame does on a device: a vsync
    // comes only when the clock reaches it, one frame period on. Without this, Robolectric hands out
    // vsyncs at once, and the self-rearming frame loop keeps any idling of the main looper busy
    // for ever.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofNanos(FRAME_NS))
    return Engine.create("DataModel" to dmPtr)
  }

  @Implementation
  fun nativeInitVolume(appPtr: Long, hasGUID: Boolean, vmLeast: Long, vmMost: Long): Boolean {
    volume = Vector3(1f)
    return true
  }

  @Implementation
  fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3 = Vector3(volume.x, volume.y, volume.z)

  @Implementation
  fun nativeDestroy(appPtr: Long) {
    Engine.destroy(appPtr)
  }

  /**
   * The session becomes FOCUSED (through READY, SYNCHRONIZED and VISIBLE) on the first resumed
   * tick, drops to VISIBLE while ticks are not resumed, and comes back to FOCUSED.
   */
  @Implementation
  fun nativeTick(appPtr: Long, resumed: Boolean) {
    val next = if (resumed) listOf(2, 3, 4, 5).filter { it > sessionState } else listOf(4)
    for (state in next) {
      if (state == sessionState) continue
      sessionState = state
      val ctx = context ?: return
      val m =
          generateSequence<Class<*>>(ctx.javaClass) { it.superclass }
              .mapNotNull { c ->
                c.declaredMethods.firstOrNull {
                  it.name == "internalOnSessionStateChanged" && it.parameterCount == 1
                }
              }
              .firstOrNull() ?: return
      m.isAccessible = true
      m.invoke(ctx, state)
    }
  }

  /** [predicted display time, next predicted display time, …], one frame period apart. */
  @Implementation
  fun nativeGetFrameTiming(appPtr: Long): LongArray {
    val now = SystemClock.elapsedRealtimeNanos()
    return longArrayOf(now + FRAME_NS, now + 2 * FRAME_NS, now, now + FRAME_NS)
  }

  @Implementation fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long) {}

  @Implementation fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long) {}

  @Implementation fun nativeTickControllers(appPtr: Long, dmPtr: Long) {}

  @Implementation fun nativeTickAnimation(appPtr: Long, dmPtr: Long) {}

  @Implementation fun nativeTickDataModel(appPtr: Long, dmPtr: Long) {}

  @Implementation
  fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean) {
    Engine.put(appPtr, "AABBDebugLines", enabled)
  }

  /**
   * Places each scene object of an entity with a Transform at the entity's world pose, its Transform
   * after its TransformParent chain's, as the engine does every frame; with [applyScale] the Scale
   * components (the parents' too) scale it as well. A pose or scale is written only when it differs
   * from what this tick last wrote for that object (a new object, or its entity's Transform, Scale or
   * TransformParent chain changed), so a scale or position the SDK sets on the object directly holds
   * until then.
   */
  @Implementation
  fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean) {
    for (obj in Engine.get<Set<Long>>(appPtr, "SceneObjects").orEmpty()) {
      val id = Engine.get<Long>(obj, "Entity")?.takeIf { it != 0L } ?: continue
      val (pose, scale) = worldOf(Entity(id), applyScale) ?: continue
      writeIfChanged(obj, "SetPosition", listOf(pose.t.x, pose.t.y, pose.t.z))
      writeIfChanged(obj, "SetRotationQuat", listOf(pose.q.x, pose.q.y, pose.q.z, pose.q.w))
      if (applyScale) writeIfChanged(obj, "SetScale", listOf(scale.x, scale.y, scale.z))
    }
  }

  private fun writeIfChanged(obj: Long, key: String, value: List<Float>) {
    if (Engine.get<List<Float>>(obj, "Tick$key") == value) return
    Engine.put(obj, "Tick$key", value)
    Engine.put(obj, key, value)
  }

  private fun worldOf(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3>? {
    val local = entity.tryGetComponent<Transform>()?.transform ?: return null
    val scale = entity.tryGetComponent<Scale>()?.scale?.takeIf { applyScale } ?: Vector3(1f)
    val parent = entity.tryGetComponent<TransformParent>()?.entity?.takeIf { it != Entity.nullEntity() }
    val (p, s) = parent?.let { worldOf(it, applyScale) } ?: return local to scale
    return Pose(p.t + p.q * (local.t * s), p.q * local.q) to scale * s
  }

  @Implementation fun nativeTickPointers(appPtr: Long, dmPtr: Long) {}

  @Implementation
  fun nativeApplyHapticFeedback(appInst: Long, hand: Int, amplitude: Float, duration: Long, frequency: Float) {
    Engine.put(appInst, "Haptic:$hand", listOf(amplitude, duration, frequency))
  }

  @Implementation
  fun nativeEnableInput(appPtr: Long, enabled: Boolean) {
    Engine.put(appPtr, "Input", enabled)
  }

  @Implementation
  fun nativeSetPerformanceLevel(appPtr: Long, domain: Int, level: Int): Boolean {
    Engine.put(appPtr, "PerformanceLevel:$domain", level)
    return true
  }

  companion object {
    /** About 72 Hz, in whole milliseconds as Robolectric's clock counts them. */
    const val FRAME_NS = 14_000_000L
  }
}

/** Paks are zip files here: `pak://name/inner` names the entry `inner` of the pak mounted as `name`. */
@Implements(className = "com.meta.spatial.core.PakManager", isInAndroidSdk = false)
class ShadowPakManager {
  companion object {
    private val mounted = HashMap<String, ZipFile>()
    private var signatureKey: ByteArray? = null

    private fun zipEntry(uri: String): Pair<ZipFile, ZipEntry>? {
      if (!uri.startsWith("pak://")) return null
      val rest = uri.removePrefix("pak://")
      val zip = mounted[rest.substringBefore('/')] ?: return null
      val e = zip.getEntry(rest.substringAfter('/', "")) ?: return null
      return if (e.isDirectory) null else zip to e
    }

    private fun entry(uri: String): ByteArray? =
        zipEntry(uri)?.let { (zip, e) -> zip.getInputStream(e).use { it.readBytes() } }

    @JvmStatic
    @Implementation
    fun nativeMount(name: String, absPath: String): Int {
      if (mounted.containsKey(name)) return PakManager.MountStatus.AlreadyMounted.code
      val zip =
          try {
            ZipFile(File(absPath))
          } catch (e: Exception) {
            return PakManager.MountStatus.OpenFailed.code
          }
      mounted[name] = zip
      return PakManager.MountStatus.Ok.code
    }

    @JvmStatic
    @Implementation
    fun nativeUnmount(name: String): Boolean = mounted.remove(name)?.also { it.close() } != null

    @JvmStatic @Implementation fun nativeIsMounted(name: String): Boolean = mounted.containsKey(name)

    @JvmStatic @Implementation fun nativeReadWhole(uri: String): ByteArray? = entry(uri)

    @JvmStatic @Implementation fun nativeExists(uri: String): Boolean = zipEntry(uri) != null

    @JvmStatic @Implementation fun nativeSetSchemaCeiling(ceiling: Long) {}

    @JvmStatic
    @Implementation
    fun nativeSetSignatureKey(key: ByteArray) {
      signatureKey = key.copyOf()
    }

    @JvmStatic @Implementation fun nativeHasSignatureKey(): Boolean = signatureKey != null

    @JvmStatic
    @Implementation
    fun nativeReadChunk(uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int {
      val bytes = entry(uri) ?: return -1
      if (srcOffset >= bytes.size) return 0
      val n = minOf(count.toLong(), bytes.size - srcOffset).toInt()
      System.arraycopy(bytes, srcOffset.toInt(), dst, dstOffset, n)
      return n
    }

    /** No raw file regions: callers fall back to reading entries whole. */
    @JvmStatic
    @Implementation
    fun nativeGetEntryRegion(uri: String): PakManager.EntryRegion? = null
  }
}

@Implements(className = "com.meta.spatial.core.CpuProfiler", isInAndroidSdk = false)
class ShadowCpuProfiler {
  companion object {
    @JvmStatic @Implementation fun nativeBeginFrame() {}

    @JvmStatic @Implementation fun nativeMarkPhase(name: String) {}

    @JvmStatic @Implementation fun nativeMarkPhaseById(phaseId: Int) {}

    @JvmStatic @Implementation fun nativeEndFrame() {}
  }
}

@Implements(className = "com.meta.spatial.core.DebugUtils", isInAndroidSdk = false)
class ShadowDebugUtils {
  companion object {
    @JvmStatic
    @Implementation
    fun nativeTriggerCrash() {
      throw Error("Native crash triggered by DebugUtils.triggerCrash")
    }
  }
}

/** Each tick copies what changed in the given store since the last tick into the other store. */
@Implements(className = "com.meta.spatial.core.DataModelTestSync", isInAndroidSdk = false)
class ShadowDataModelTestSync {
  companion object {
    private class Sync(val dm1: Long, val dm2: Long) {
      var since1 = 0L
      var since2 = 0L
    }

    private val syncs = HashMap<Long, Sync>()

    @JvmStatic
    @Implementation
    fun nativeCreate(dm1Ptr: Long, dm2Ptr: Long): Long =
        Handles.next().also { syncs[it] = Sync(dm1Ptr, dm2Ptr) }

    @JvmStatic
    @Implementation
    fun nativeTick(syncPtr: Long, dmPtr: Long) {
      val sync = syncs[syncPtr] ?: return
      val now = GlobalCounter.get()
      if (dmPtr == sync.dm1) {
        DataModelStore.of(sync.dm1).copyChangesTo(DataModelStore.of(sync.dm2), sync.since1)
        sync.since1 = now
      } else if (dmPtr == sync.dm2) {
        DataModelStore.of(sync.dm2).copyChangesTo(DataModelStore.of(sync.dm1), sync.since2)
        sync.since2 = now
      }
    }

    @JvmStatic
    @Implementation
    fun nativeDestroy(syncPtr: Long) {
      syncs.remove(syncPtr)
    }
  }
}

/** No nodes are registered natively. */
@Implements(
    className = "com.meta.spatial.introspection.NativeIntrospectionRegistry",
    isInAndroidSdk = false,
)
class ShadowNativeIntrospectionRegistry {
  companion object {
    @JvmStatic @Implementation fun nativeSetProductionMode(value: Boolean) {}

    @JvmStatic @Implementation fun nativeUnregister(path: String): Boolean = false

    @JvmStatic @Implementation fun nativeUnregisterSubtree(prefix: String): Int = 0

    @JvmStatic @Implementation fun nativeRead(path: String): String? = null

    @JvmStatic @Implementation fun nativeList(pathPrefix: String): Array<String> = arrayOf()

    @JvmStatic @Implementation fun nativeSnapshot(pathPrefix: String): Array<String> = arrayOf()
  }
}
