package com.meta.spatial.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Mounts and unmounts `.pak` files and reads mounted pak content via
 * `pak://<pakName>/<inner>` URIs. `apk://` and `file://` URIs are also
 * accepted by the stream helpers.
 *
 * Two URI shapes:
 * - **Canonical absolute**: `pak://<pakName>/<inner-path>`.
 *   The pakName namespacing avoids collisions when multiple paks are mounted.
 * - **Same-pak shorthand**: `pak://./<inner-path>`.
 *   [qualify] rewrites it to the canonical form for a given pakName.
 */
object PakManager {
  /**
   * Mount status, mapped from the native result code. `Unknown` is returned
   * for codes not listed here.
   */
  enum class MountStatus(val code: Int) {
    /**
     * Codes must match the native result codes; fromCode searches by code, not ordinal, so entries
     * can be reordered but numbers cannot change.
     */
    Ok(0),
    AlreadyMounted(1),
    OpenFailed(2),
    ManifestMissing(3),
    ManifestInvalid(4),
    SchemaTooNew(5),
    SchemaTooOld(6),
    EntryTooLarge(7),
    AggregateTooLarge(8),
    UnsafeEntryPath(9),
    EntryNameTooLong(10),
    SignatureKeyMissing(11),
    SignatureMissing(12),
    SignatureInvalid(13),
    EntryCrcMismatch(14),
    Unknown(-1);

    val isOk: Boolean
      get() = this == Ok

    companion object {
      /**
       * Linear scan over every entry; a native -1 also lands on Unknown because that is its listed
       * code.
       */
      fun fromCode(code: Int): MountStatus =
          values().firstOrNull { it.code == code } ?: Unknown
    }
  }

  private const val SCHEME_PAK = "pak"
  private const val SCHEME_APK = "apk"
  private const val SCHEME_FILE = "file"

  /** `pak://./foo` resolves against the pak whose name was passed to [qualify]. */
  private const val SHORTHAND_PREFIX = "${SCHEME_PAK}://./"

  @JvmStatic private external fun nativeMount(name: String, absPath: String): Int
  @JvmStatic private external fun nativeUnmount(name: String): Boolean
  @JvmStatic private external fun nativeIsMounted(name: String): Boolean
  @JvmStatic private external fun nativeReadWhole(uri: String): ByteArray?
  @JvmStatic private external fun nativeExists(uri: String): Boolean
  @JvmStatic private external fun nativeSetSchemaCeiling(ceiling: Long)
  @JvmStatic private external fun nativeSetSignatureKey(key: ByteArray)
  @JvmStatic private external fun nativeHasSignatureKey(): Boolean
  @JvmStatic private external fun nativeReadChunk(
      uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int): Int

  /**
   * Mount [absPath] under [name]. `name` namespaces entries, so they are
   * addressed as `pak://<name>/...`.
   */
  fun mount(name: String, absPath: String): MountStatus =
      MountStatus.fromCode(nativeMount(name, absPath))

  fun mount(name: String, file: File): MountStatus =
      mount(name, file.absolutePath)

  /** Drop the pak mounted under [name]. */
  fun unmount(name: String): Boolean = nativeUnmount(name)

  fun isMounted(name: String): Boolean = nativeIsMounted(name)

  /** Set the key used to verify pak signatures. */
  fun setSignatureKey(key: ByteArray) = nativeSetSignatureKey(key)

  fun hasSignatureKey(): Boolean = nativeHasSignatureKey()

  /** Override the highest pak schema version this reader accepts. */
  fun setSchemaCeiling(ceiling: Long) = nativeSetSchemaCeiling(ceiling)

  /** True if [uri] resolves to an entry of a mounted pak. */
  fun exists(uri: String): Boolean = nativeExists(uri)

  /** Read the full bytes of the entry at [uri]; null if it can't be read. */
  fun readWhole(uri: String): ByteArray? = nativeReadWhole(uri)

  /**
   * Read up to [count] bytes starting at [srcOffset] of the entry at [uri]
   * into [dst] at [dstOffset]. Returns the native result.
   */
  fun readChunk(
      uri: String, dst: ByteArray, dstOffset: Int, srcOffset: Long, count: Int
  ): Int = nativeReadChunk(uri, dst, dstOffset, srcOffset, count)

  /**
   * On-disk region of a pak entry: [filePath] is the pak file, [offset] and
   * [size] describe the entry's data; [isStore] tells whether the entry is
   * stored uncompressed and can be read directly from that region.
   */
  data class EntryRegion(
      val filePath: String, val offset: Long, val size: Long, val isStore: Boolean)

  @JvmStatic
  private external fun nativeGetEntryRegion(uri: String): EntryRegion?

  /** Returns the on-disk region of the entry at [uri], or null if it isn't found. */
  fun getEntryRegion(uri: String): EntryRegion? = nativeGetEntryRegion(uri)

  /**
   * Maps a stored entry read-only; null if the entry is missing or not
   * stored. The channel is closed after mapping; the mapping stays valid.
   */
  fun mapWhole(uri: String): MappedByteBuffer? {
    val region = getEntryRegion(uri) ?: return null
    // A compressed entry's bytes on disk are not its content, so only stored entries can be
    // exposed as a raw file region.
    if (!region.isStore) return null
    // FileChannel.map rejects sizes above Int.MAX_VALUE, so an entry larger than that throws here
    // instead of returning null.
    return RandomAccessFile(region.filePath, "r").use { raf ->
      raf.channel.map(FileChannel.MapMode.READ_ONLY, region.offset, region.size)
    }
  }

  /**
   * Returns an [AssetFileDescriptor] over the pak file covering the entry's
   * data region, or null if the entry is missing or not stored. The caller
   * must close the returned descriptor.
   */
  fun openAssetFileDescriptor(uri: String): AssetFileDescriptor? {
    val region = getEntryRegion(uri) ?: return null
    if (!region.isStore) return null
    // Throws FileNotFoundException if the pak file can no longer be opened.
    val pfd = ParcelFileDescriptor.open(File(region.filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    // The descriptor covers the whole pak file; readers must honour startOffset and length, e.g.
    // offset 4096 and size 100 expose only bytes 4096..4195.
    return AssetFileDescriptor(pfd, region.offset, region.size)
  }

  /**
   * Opens an [InputStream] for [uri]. Supported schemes:
   * - `apk://` — APK assets via Android's `AssetManager`.
   * - `pak://<name>/<inner>` — bytes from a mounted pak. Stored entries are
   *   memory-mapped; otherwise the whole entry is read into a `byte[]`.
   * - `file://` — opened through the ContentResolver.
   * - no scheme — the whole URI string is opened as an asset path.
   *
   * Throws [FileNotFoundException] if the URI doesn't resolve and
   * [IllegalArgumentException] for other schemes.
   */
  fun openInputStream(context: Context, uri: Uri): InputStream =
      when (uri.scheme) {
        SCHEME_APK -> {
          // path = /models/foo.glb → assets.open("models/foo.glb")
          val assetPath = (uri.path ?: "").trimStart('/')
          // The caller owns and must close the returned stream.
          context.assets.open(assetPath)
        }
        SCHEME_PAK -> {
          // The full URI string, scheme included, goes to native lookup; no qualify step happens
          // here, so shorthand is passed through as is.
          val p = uri.toString()
          val mapped = mapWhole(p)
          // Null means either a missing or a compressed entry; readWhole below tells them apart.
          if (mapped != null) {
            MappedByteBufferInputStream(mapped)
          } else {
            // Entry can't be mapped → fall back to reading it whole.
            val bytes = nativeReadWhole(p)
                ?: throw FileNotFoundException("pak entry not found: $uri")
            ByteArrayInputStream(bytes)
          }
        }
        SCHEME_FILE -> {
          context.contentResolver.openInputStream(uri)
              ?: throw FileNotFoundException("file:// open returned null: $uri")
        }
        null -> context.assets.open(uri.toString())
        else -> throw IllegalArgumentException("Unsupported URI scheme: ${uri.scheme}")
      }

  /** Presence check for [uri], dispatched per scheme; false for other schemes. */
  fun exists(context: Context, uri: Uri): Boolean = when (uri.scheme) {
    SCHEME_APK -> {
      val assetPath = (uri.path ?: "").trimStart('/')
      // Opening is the presence test; use closes the stream right away and any IOException counts
      // as absent.
      try { context.assets.open(assetPath).use { true } } catch (e: IOException) { false }
    }
    SCHEME_PAK -> nativeExists(uri.toString())
    // Checked on the local filesystem, not through the ContentResolver used by openInputStream, so
    // the two can disagree.
    SCHEME_FILE -> uri.path?.let { java.io.File(it).exists() } ?: false
    null -> try { context.assets.open(uri.toString()).use { true } } catch (e: IOException) { false }
    else -> false
  }

  /**
   * Rewrites the same-pak shorthand into the canonical absolute form:
   *
   *   qualify("env","pak://./skybox.ktx") == "pak://env/skybox.ktx"
   *   qualify("env","pak://env/skybox.ktx") == "pak://env/skybox.ktx"
   *   qualify("env","apk://data/models/foo.glb") == "apk://data/models/foo.glb"
   */
  fun qualify(pakName: String, uri: String): String =
      if (uri.startsWith(SHORTHAND_PREFIX)) {
        "$SCHEME_PAK://$pakName/${uri.substring(SHORTHAND_PREFIX.length)}"
      } else {
        uri
      }
}
