package com.meta.spatial.runtime

import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialLogger.Category
import com.meta.spatial.core.SpatialLogger.Level
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Orchestrates downloading .pak files with resume, validation, and atomic finalization.
 *
 * Thread safety: multiple downloads can be active concurrently via per-PAK [DownloadHandle]s.
 * [start] deduplicates by pakName via [activeDownloads] (returns the existing handle if one
 * is already running for that pakName).
 *
 * @param downloader The low-level HTTP transfer implementation.
 * @param minimumDiskSpaceBytes Minimum free space to maintain (default 100 MB).
 * @param executor Executor for background download work. Defaults to an internal unbounded
 *   cached thread pool with daemon threads at reduced priority.
 */
public class PakDownloadManager(
    private val downloader: PakDownloader,
    private val minimumDiskSpaceBytes: Long = 100L * 1024 * 1024, // 100 MB
    private val executor: Executor = defaultExecutor(),
) {
  public companion object {
    /** File suffix for in-progress downloads. */
    public const val TMP_SUFFIX: String = ".tmp"

    /**
     * How often (in bytes) to call [availableDiskSpace] during downloads. The check involves a
     * StatFs syscall, so it is not done on every progress callback.
     */
    private const val DISK_CHECK_INTERVAL_BYTES: Long = 5L * 1024 * 1024 // 5 MiB

    /**
     * Speed tracking window duration in nanoseconds. Speed is computed over this window (not
     * since-start) so that resumed downloads and rate changes surface promptly.
     */
    private const val SPEED_WINDOW_NS: Long = 2_000_000_000L // 2 seconds

    /**
     * Minimum bytes downloaded between [DownloadState.Downloading] emissions. Prevents flooding
     * consumers with near-identical snapshots.
     */
    private const val PROGRESS_EMIT_INTERVAL_BYTES: Long = 256L * 1024 // 256 KiB

    /** Matches partial download artifacts: `{name}.pak.tmp` and `{name}.pak.N.tmp`. */
    private val TMP_REGEX = Regex(""".*\.pak(\.\d+)?\.tmp""")

    /** Matches orphan staging files from the copy fallback in [finalizeRename]. */
    private val PUBLISH_REGEX = Regex(""".*\.pak\.\d+\.publish""")

    /** Strips the `.N.tmp` / `.N.publish` suffix of an alternate partial. */
    private val ALT_PARTIAL_SUFFIX_REGEX = Regex("""\.\d+(\.publish|\.tmp)$""")

    private fun defaultExecutor(): Executor {
      val counter = AtomicInteger(0)
      return Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "PakDownload-${counter.incrementAndGet()}").apply {
          // Daemon threads do not keep the JVM alive. The counter gives each pool thread a unique
          // name.
          isDaemon = true
          priority = Thread.NORM_PRIORITY - 1
        }
      }
    }
  }

  /** Active download handles, keyed by pakName. */
  private val activeDownloads = ConcurrentHashMap<String, DownloadHandle>()

  /**
   * Destination files locked by active downloads, keyed by absolute file path. Prevents two
   * concurrent downloads from writing to the same file (via different pakNames pointing to the
   * same resolved path). Separate from [activeDownloads] because that guard is by pakName
   * while this one is by file path.
   */
  private val lockedFiles = ConcurrentHashMap<String, DownloadHandle>()

  private val logger = SpatialLogger.scoped(Category.NETWORK, "PakDownloadManager")

  /**
   * Internal daemon thread for running validators that have a
   * [DownloadRequest.validatorTimeoutMs] configured. Lazily created so the cost is paid only
   * when a validator under timeout is actually used. A daemon thread avoids blocking JVM
   * teardown if a validator is stuck and cannot be cancelled.
   */
  private val validatorExecutorLazy = lazy {
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "PakDownload-Validator").apply {
        isDaemon = true
        priority = Thread.NORM_PRIORITY - 1
      }
    }
  }

  private val validatorExecutor: ExecutorService
    get() = validatorExecutorLazy.value

  /**
   * Starts a download and returns its [DownloadHandle].
   *
   * Deduplication by [DownloadRequest.pakName]: if a download for this pakName is already
   * active, its existing handle is returned and [request] is ignored. Observers of a deduped
   * handle will see the original download's lifecycle — not the caller's potentially-different
   * settings. If requests differ in any field, the first one wins.
   *
   * URIs whose scheme is not http or https yield a handle that is already Failed with
   * [DownloadError.InvalidUri].
   *
   * @param request Download parameters including URI, destination and validator.
   * @return A [DownloadHandle] for observing state and cancelling. On deduplication, returns
   *   the handle of the already-running download for this pakName.
   */
  public fun start(request: DownloadRequest): DownloadHandle {
    // Throws IllegalArgumentException before the scheme check, so a blank pakName never yields a
    // handle.
    require(request.pakName.isNotBlank()) { "DownloadRequest.pakName must be non-blank" }

    // Gate on scheme before entering the activeDownloads dedup path, so a rejected request is
    // never registered as an active download.
    val scheme = request.uri.scheme?.lowercase()
    // A URI with no scheme is rejected as well and shows as 'null' in the message. The returned
    // handle is never put in activeDownloads, so getHandle() will not find it.
    if (scheme != "http" && scheme != "https") {
      val handle = DownloadHandle(request)
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.InvalidUri(
                  request.uri,
                  "Unsupported scheme '$scheme' (only http and https are allowed)",
              )))
      return handle
    }

    // computeIfAbsent runs this block at most once for an absent key, so concurrent start() calls
    // for one pakName launch a single worker and share one handle.
    val launched = CompletableFuture<Void>()
    val result =
        activeDownloads.computeIfAbsent(request.pakName) { _ ->
          val handle = DownloadHandle(request)

          // Warn if the download has no content-integrity guard: without a size or validator
          // check, a truncated file cannot be told apart from a complete one.
          if (request.expectedSizeBytes == null && request.validator == null) {
            if (SpatialLogger.isLoggable(Level.WARN, logger.category)) {
              SpatialLogger.log(
                  Level.WARN,
                  logger.category,
                  logger.scopeName,
                  "No expectedSizeBytes or validator set — incomplete downloads cannot be detected",
                  mapOf("pakName" to request.pakName),
              )
            }
          }

          if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
            SpatialLogger.log(
                Level.INFO,
                logger.category,
                logger.scopeName,
                "Download started",
                mapOf("pakName" to request.pakName, "uri" to request.uri.toString()),
            )
          }

          // The future from thenRunAsync is not kept here; outcomes reach callers only through the
          // handle's state transitions.
          launched.thenRunAsync(
                  {
                    try {
                      executeDownload(handle, request)
                    } catch (t: Throwable) {
                      // Safety net: if executeDownload throws instead of transitioning the
                      // handle, the handle would remain non-terminal. Transition to Failed so
                      // observers always get a terminal state. Errors are wrapped as well.
                      val asException = if (t is Exception) t else RuntimeException(t)
                      // Catching Throwable makes Errors end in Failed too. DownloadError.Unknown
                      // takes an Exception, so anything that is not one is wrapped.
                      handle.transitionTo(DownloadState.Failed(DownloadError.Unknown(asException)))
                    } finally {
                      // Conditional remove(key, value) so a stale finally block doesn't evict a
                      // newer download that started with the same pakName.
                      activeDownloads.remove(request.pakName, handle)
                      // Release file lock. Only remove if we still own the lock — prevents
                      // removing another download's lock if handles race.
                      lockedFiles.remove(request.destinationFile.absolutePath, handle)
                    }
                  },
                  executor,
              )

          handle
        }
    // The worker starts once computeIfAbsent has returned, so its finally block can remove the key
    // even when the executor runs it on this thread.
    launched.complete(null)

    // Compared with equals, so this fires on a deduplication hit only when the two requests are
    // not equal.
    if (result.request != request) {
      // Warn when start() deduplicates but the caller's request differs from the active one.
      // The caller's destinationFile, headers, validator, etc. are ignored in favor of
      // the in-flight download. This catches accidental pakName collisions between
      // semantically-different downloads.
      if (SpatialLogger.isLoggable(Level.WARN, logger.category)) {
        SpatialLogger.log(
            Level.WARN,
            logger.category,
            logger.scopeName,
            "Deduplicated start() for pakName ignored caller's distinct request",
            mapOf(
                "pakName" to request.pakName,
                "existingUri" to result.request.uri.toString(),
                "newUri" to request.uri.toString(),
            ),
        )
      }
    }
    return result
  }

  /**
   * Returns the active download handle for [pakName], or null if no download is in progress.
   */
  public fun getHandle(pakName: String): DownloadHandle? = activeDownloads[pakName]

  /**
   * Validates a file that may have been downloaded in a previous session.
   *
   * Runs the same size check ([DownloadRequest.expectedSizeBytes]) and validator
   * ([DownloadRequest.validator]) that run after download completion. Applications should call
   * this before [tryMount] for files found on disk, because files could have been:
   * - partially written
   * - corrupted by device storage failure
   * - modified externally between sessions
   *
   * Returns null when the file passes all checks. Returns a [DownloadError] when validation
   * fails.
   */
  public fun validateFile(request: DownloadRequest): DownloadError? {
    val file = request.destinationFile
    // A missing file is reported as IoError, not SizeMismatch, even when expectedSizeBytes is 0.
    if (!file.exists()) {
      return DownloadError.IoError(
          FileNotFoundException(file.absolutePath),
          file,
      )
    }
    val expected = request.expectedSizeBytes
    if (expected != null) {
      val actualSize = file.length()
      if (actualSize != expected) {
        return DownloadError.SizeMismatch(expected, actualSize)
      }
    }
    // Unlike runValidation, the validator runs here on the caller's thread with no timeout, even
    // when validatorTimeoutMs is set.
    val validator = request.validator ?: return null
    return try {
      validator(file)
    } catch (t: Throwable) {
      DownloadError.ValidationFailed("Validator threw: ${t.javaClass.simpleName}: ${t.message}")
    }
  }

  /**
   * Attempts to mount a downloaded .pak file via [PakManager].
   *
   * This is a thin convenience wrapper with logging: callers can also use [PakManager.mount]
   * directly. Returns [PakManager.MountStatus.OpenFailed] if the file does not exist.
   */
  public fun tryMount(pakName: String, file: File): PakManager.MountStatus {
    if (!file.exists()) {
      if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
        SpatialLogger.log(
            Level.ERROR,
            logger.category,
            logger.scopeName,
            "File missing at mount time",
            mapOf("pakName" to pakName, "file" to file.absolutePath),
        )
      }
      // PakManager.mount is not called for a missing file.
      return PakManager.MountStatus.OpenFailed
    }
    if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
      SpatialLogger.log(
          Level.INFO,
          logger.category,
          logger.scopeName,
          "Attempting mount",
          mapOf("pakName" to pakName, "file" to file.absolutePath),
      )
    }
    val status = PakManager.mount(pakName, file)
    if (!status.isOk) {
      if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
        SpatialLogger.log(
            Level.ERROR,
            logger.category,
            logger.scopeName,
            "Mount failed",
            mapOf("pakName" to pakName, "status" to status.name),
        )
      }
    }
    return status
  }

  /**
   * Cleans up local and partial files for a download.
   *
   * Cancels any active download for [pakName], then removes the `.pak` file at [file] and any
   * `.pak.tmp` / `{name}.N.tmp` partial next to it, so the destination and its partials are
   * cleaned as a pair.
   *
   * Returns true if the .pak file was deleted; partial cleanup is best-effort and its result
   * is not surfaced.
   */
  public fun cleanup(pakName: String, file: File): Boolean {
    val handle = activeDownloads[pakName]
    if (handle != null) {
      handle.cancel()
      activeDownloads.remove(pakName, handle)
      // Both entries are dropped now rather than when the worker's finally block runs. remove(key,
      // value) leaves entries that belong to a different handle.
      lockedFiles.remove(file.absolutePath, handle)
    }

    // Best-effort partial cleanup: the preferred tmp at `.pak.tmp` plus every alternate tmp
    // sibling.
    val partial = File(file.parentFile, "${file.name}$TMP_SUFFIX")
    // The endsWith check limits this to `.pak` destinations, such as `foo.pak.tmp`. For any other
    // file name the preferred partial is left alone.
    if (partial.isFile && partial.name.endsWith(".pak$TMP_SUFFIX")) partial.delete()
    val parent = file.parentFile
    if (parent != null && parent.isDirectory) {
      val prefix = "${file.name}."
      // Matches `{name}.*.tmp`, such as `foo.pak.123.tmp`, and `foo.pak.tmp` again, whose second
      // delete does nothing. `.publish` staging files are not removed here.
      parent.listFiles()?.forEach { sib ->
        if (
            sib.isFile &&
                sib.name.startsWith(prefix) &&
                // Only `.tmp` siblings of this file are partials; other files sharing the
                // prefix are left alone.
                sib.name.endsWith(TMP_SUFFIX)
        ) {
          sib.delete()
        }
      }
    }
    // Intentionally conservative: only delete files with a .pak extension.
    // A caller passing the wrong path (e.g. a config file) should not trash it.
    val deleted = file.isFile && file.extension == "pak" && file.delete()
    if (deleted && SpatialLogger.isLoggable(Level.INFO, logger.category)) {
      SpatialLogger.log(
          Level.INFO,
          logger.category,
          logger.scopeName,
          "Cleaned up",
          mapOf("pakName" to pakName, "file" to file.absolutePath),
      )
    }
    return deleted
  }

  /**
   * Returns the available disk space at the destination's parent directory, in bytes.
   *
   * Returns null if the parent doesn't exist or if the platform doesn't report availability.
   * Callers should treat null as "unknown — don't enforce the disk check for this destination"
   * rather than "no space available".
   */
  public fun availableDiskSpace(destination: File): Long? {
    val dir = destination.parentFile ?: return null
    if (!dir.exists()) return null
    return try {
      val stat = StatFs(dir.absolutePath)
      val available = stat.availableBytes
      if (available > 0) available else null
    } catch (_: IllegalArgumentException) {
      // StatFs throws on a path that disappeared between the existence check and this call.
      null
    }
  }

  /**
   * Bounded blocking variant of [cleanup]: signals cancellation, then waits up to [timeoutMs]
   * for the in-flight handle (if any) to drain before returning, so the worker is no longer
   * touching the files when this returns.
   *
   * Returns true if the file was deleted (same contract as [cleanup]).
   */
  public fun cleanupAndAwait(pakName: String, file: File, timeoutMs: Long = 5_000L): Boolean {
    val handle = activeDownloads[pakName]
    // The handle is read before cleanup() because cleanup() removes it from activeDownloads;
    // reading it afterwards would find nothing to wait on.
    val deleted = cleanup(pakName, file)
    if (handle != null && !handle.isTerminated) {
      try {
        // Waits at most timeoutMs. The result and any failure are ignored because the file cleanup
        // has already run.
        handle.future.get(timeoutMs, TimeUnit.MILLISECONDS)
      } catch (_: TimeoutException) {
        if (SpatialLogger.isLoggable(Level.WARN, logger.category)) {
          SpatialLogger.log(
              Level.WARN,
              logger.category,
              logger.scopeName,
              "cleanupAndAwait timed out waiting for worker to drain",
              mapOf("pakName" to pakName, "timeoutMs" to timeoutMs.toString()),
          )
        }
      } catch (_: InterruptedException) {
        // Re-asserts the interrupt flag so the calling thread still sees the interruption.
        Thread.currentThread().interrupt()
      } catch (_: Exception) {
        // Other future errors are ignored; the file cleanup above has already run.
      }
    }
    return deleted
  }

  /**
   * Best-effort fsync of the parent directory so a successful rename's directory entry
   * survives a crash. fsync on the renamed file covers its data, but not the directory entry
   * pointing at it.
   *
   * Uses Android-only [Os.open]/fsync/close and ignores every error — a barrier failure must
   * never mask a successful download.
   */
  private fun fsyncParentDir(file: File) {
    val parent = file.parentFile ?: return
    try {
      // A directory opened read-only is enough to fsync it on Linux. The descriptor is closed in
      // the inner finally.
      val fd = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
      try {
        Os.fsync(fd)
      } catch (_: Throwable) {
        // Best-effort.
      } finally {
        try { Os.close(fd) } catch (_: Throwable) { /* best-effort */ }
      }
    } catch (_: Throwable) {
      // Best-effort — silently skip if we can't open the parent dir.
    }
  }

  /**
   * Cancels every active download, clears the bookkeeping maps, and shuts down the validator
   * executor if it was ever created.
   */
  @Synchronized
  public fun destroy() {
    // Cancels without waiting. Workers still running find their map entries gone, so their
    // finally-block removals do nothing.
    activeDownloads.entries.forEach { (_, handle) -> handle.cancel() }
    activeDownloads.clear()
    lockedFiles.clear()
    // Avoid instantiating the lazy validator executor if it was never used.
    if (validatorExecutorLazy.isInitialized()) {
      // shutdownNow interrupts a running validator and drops any queued ones.
      validatorExecutorLazy.value.shutdownNow()
    }
    if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
      SpatialLogger.log(Level.INFO, logger.category, logger.scopeName, "Destroyed", emptyMap())
    }
  }

  // ---- Internal ----

  /** Core download + validation pipeline, executed on a background thread. */
  private fun executeDownload(handle: DownloadHandle, request: DownloadRequest) {
    val destFile = request.destinationFile

    // Validate parent directory exists; the final rename needs it.
    val parentDir = destFile.parentFile
    // These early failures return before the file lock is taken, so they never block another
    // download of the same file.
    if (parentDir == null || !parentDir.exists()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  FileNotFoundException("Parent directory does not exist: $parentDir"),
                  destFile,
              )))
      return
    }

    // Verify the parent directory is writable.
    if (!parentDir.canWrite()) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException("Parent directory is not writable: $parentDir"),
                  destFile,
              )))
      return
    }

    // Reject when the destination path already exists as a directory. A file previously
    // downloaded by this manager would be a .pak file, not a directory, so the check doesn't
    // false-positive on existing downloads.
    if (destFile.exists() && destFile.isDirectory) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "Destination path already exists as a directory (not owned by download manager): ${destFile.absolutePath}"
                  ),
                  destFile,
              )))
      return
    }

    // File lock: reject if another download is actively writing to the same destination
    // (e.g. a different pakName pointing to the same file). Checked after parent directory and
    // destination-is-directory validation so those error messages take priority over lock
    // errors. Released when the worker task finishes.
    val filePath = destFile.absolutePath
    val existing = lockedFiles.putIfAbsent(filePath, handle)
    // putIfAbsent returns null when this handle took the lock. The identity comparison keeps a
    // handle from failing against its own entry. The entry is released in the worker's finally
    // block in start(), with remove(key, value) so another handle's lock survives this failure
    // path.
    if (existing != null && existing !== handle) {
      handle.transitionTo(
          DownloadState.Failed(
              DownloadError.IoError(
                  IOException(
                      "File already locked by download '${existing.request.pakName}': $filePath"
                  ),
                  destFile,
              )))
      return
    }

    // Compute temp path. If a directory happens to be at the preferred tmpFile path, fall back
    // to an alternate tmp path rather than failing.
    var tmpFile = File(parentDir, "${destFile.name}$TMP_SUFFIX")
    // A directory at the preferred path is left untouched. A regular file there is treated as a
    // resumable partial below.
    if (tmpFile.exists() && tmpFile.isDirectory) {
      if (SpatialLogger.isLoggable(Level.WARN, logger.category)) {
        SpatialLogger.log(
            Level.WARN,
            logger.category,
            logger.scopeName,
            "Preferred tmp path is a directory (not ours), using alternate",
            mapOf("blocked" to tmpFile.absolutePath),
        )
      }
      // The alternate name is new on every run, so nothing exists there yet and the download
      // starts at byte 0.
      tmpFile =
          File(parentDir, "${destFile.name}.${System.nanoTime()}$TMP_SUFFIX")
    }

    // Check for resume: existing partial file.
    var resumeFromByte =
        if (request.allowResume && tmpFile.exists()) {
          tmpFile.length()
        } else {
          0L
        }

    // If the caller provided a resume validator, use it to determine whether to use the
    // existing .tmp file or start fresh.
    if (resumeFromByte > 0) {
      // Only reached when the partial holds at least one byte. With no resumeValidator, any such
      // partial is resumed.
      val shouldResume = request.resumeValidator?.invoke(tmpFile, resumeFromByte) ?: true
      if (!shouldResume) {
        if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
          SpatialLogger.log(
              Level.INFO,
              logger.category,
              logger.scopeName,
              "Resume rejected by validator, restarting",
              mapOf("pakName" to request.pakName),
          )
        }
        // The rejected partial is deleted so the downloader writes a fresh file from byte 0.
        tmpFile.delete()
        resumeFromByte = 0L
      } else if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
        SpatialLogger.log(
            Level.INFO,
            logger.category,
            logger.scopeName,
            "Resuming download",
            mapOf("pakName" to request.pakName, "resumeFrom" to resumeFromByte.toString()),
        )
      }
    }

    // Check available disk space before starting the download, keeping minimumDiskSpaceBytes
    // in reserve. Only checked when expectedSizeBytes is known.
    val expectedSize = request.expectedSizeBytes
    if (expectedSize != null) {
      // For example, expected 300 MiB with 100 MiB already on disk needs 200 MiB plus the 100 MiB
      // reserve, so at least 300 MiB must be free. coerceAtLeast stops a partial larger than
      // expected from lowering the requirement below the reserve.
      val remaining = (expectedSize - resumeFromByte).coerceAtLeast(0L)
      val availableSpace = availableDiskSpace(destFile)
      // A null free-space reading skips the check rather than failing the download.
      if (availableSpace != null && availableSpace < remaining + minimumDiskSpaceBytes) {
        handle.transitionTo(
            DownloadState.Failed(
                DownloadError.DiskFull(
                    bytesWritten = resumeFromByte,
                    requiredBytes = expectedSize,
                )))
        return
      }
    }

    val speedTracker =
        SpeedTracker(initialBytes = resumeFromByte)
    // Tracks the cumulative byte offset reported by the last progress callback. On error or
    // cancel, partial data beyond this point is truncated.
    val lastSafeBytes = AtomicLong(resumeFromByte)

    // Every outcome of the transfer passes through this sink, and isCancelled() lets the
    // downloader poll the handle's cancellation.
    val sink =
        object : PakDownloader.ProgressSink {
          // Byte offset of the last disk-space check.
          private val lastDiskCheckBytes = AtomicLong(0)
          // Byte offset of the last emitted DownloadState.Downloading, to throttle emissions.
          private val lastEmittedBytes = AtomicLong(resumeFromByte)

          override fun onProgress(bytesDownloaded: Long, totalBytes: Long?) {
            if (handle.isCancelled) return

            // Update the truncation offset mark before any guard that returns early.
            // Used as the safe truncation target on error or cancellation.
            lastSafeBytes.set(bytesDownloaded)

            // Guard against disk exhaustion mid-download. Only check at DISK_CHECK_INTERVAL_BYTES
            // intervals to avoid calling StatFs on every callback.
            if (bytesDownloaded - lastDiskCheckBytes.get() > DISK_CHECK_INTERVAL_BYTES) {
              // Reached once more than 5 MiB have passed since the last check. The mark starts at
              // 0 even on resume, so a download resumed at 100 MiB runs this check on its first
              // callback.
              lastDiskCheckBytes.set(bytesDownloaded)
              val avail = availableDiskSpace(destFile)
              if (avail != null && avail < minimumDiskSpaceBytes) {
                // The DiskFull failure is recorded before cancel(); from then on onProgress
                // returns at its first line.
                handle.transitionTo(
                    DownloadState.Failed(
                        DownloadError.DiskFull(
                            bytesWritten = bytesDownloaded,
                            requiredBytes = totalBytes,
                        )))
                handle.cancel()
                return
              }
            }

            // Throttle to one state emission per PROGRESS_EMIT_INTERVAL_BYTES, except for the
            // final one.
            val lastEmitted = lastEmittedBytes.get()
            val bytesSinceLastEmit = bytesDownloaded - lastEmitted
            // A negative delta means the byte stream restarted (e.g. a server ignoring the
            // Range header). Reset lastEmittedBytes and the SpeedTracker to bypass the
            // throttle and clear stale speed state.
            if (bytesSinceLastEmit < 0) {
              // bytesSinceLastEmit still holds the negative value after this reset, which is what
              // lets the throttle condition below fall through and emit immediately.
              lastEmittedBytes.set(bytesDownloaded)
              speedTracker.reset(bytesDownloaded)
            }
            val isComplete = totalBytes != null && bytesDownloaded >= totalBytes
            // Three cases reach the emit: at least 256 KiB (262,144 bytes) since the last
            // emission, the final callback where bytesDownloaded reaches totalBytes, or a negative
            // delta after a stream restart. For example, last emitted 1,000,000 and now 1,200,000
            // gives a delta of 200,000, which is under the interval, so nothing is emitted.
            if (bytesSinceLastEmit < PROGRESS_EMIT_INTERVAL_BYTES && !isComplete && bytesSinceLastEmit >= 0) {
              return
            }
            lastEmittedBytes.set(bytesDownloaded)

            val speed = speedTracker.update(bytesDownloaded)
            val progress =
                DownloadProgress(
                    bytesDownloaded = bytesDownloaded,
                    totalBytes = totalBytes,
                    bytesPerSecond = speed,
                    resumedFromByte = resumeFromByte,
                )
            handle.transitionTo(DownloadState.Downloading(progress))
          }

          // Cancellation is checked before validation, after validation and after publishing,
          // because cancel() can fire during each of these steps. Each cancelled path removes what
          // it produced.
          override fun onComplete() {
            // cancel() may have been called after the transfer finished; cancellation wins.
            if (handle.isCancelled) {
              // A cancelled completion discards the finished tmp file instead of keeping it for
              // resume.
              tmpFile.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }

            // Download HTTP phase complete. Transition to Validating.
            handle.transitionTo(DownloadState.Validating)

            val validationError = runValidation(request, tmpFile)
            if (validationError != null) {
              if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
                SpatialLogger.log(
                    Level.ERROR,
                    logger.category,
                    logger.scopeName,
                    "Validation failed",
                    mapOf("pakName" to request.pakName, "error" to validationError.toString()),
                )
              }
              tmpFile.delete()
              handle.transitionTo(DownloadState.Failed(validationError))
              return
            }

            // Re-check cancellation — cancel() may have fired during validation.
            if (handle.isCancelled) {
              tmpFile.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }

            // Publish: .tmp -> .pak.
            val finalized = finalizeRename(tmpFile, destFile)
            if (!finalized) {
              tmpFile.delete()
              handle.transitionTo(
                  DownloadState.Failed(
                      DownloadError.IoError(
                          IOException(
                              "Failed to publish tmp to destination (rename + copy fallback both failed): $destFile"
                          ),
                          destFile,
                      )))
              return
            }

            // cancel() may have fired while the file was being published; drop the published
            // file and report cancellation.
            if (handle.isCancelled) {
              // The file is already published at this point, so cancelling removes the destination
              // itself.
              destFile.delete()
              handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
              return
            }

            if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
              SpatialLogger.log(
                  Level.INFO,
                  logger.category,
                  logger.scopeName,
                  "Download ready",
                  mapOf("pakName" to request.pakName, "file" to destFile.absolutePath),
              )
            }
            handle.transitionTo(DownloadState.Ready(destFile))
          }

          // The tmp file is only truncated, not deleted, so a later start() with allowResume can
          // continue from the last reported byte.
          override fun onError(exception: Exception) {
            // Truncate the partial download to the safe offset so resume works from the
            // last reported byte, not an arbitrary mid-write offset.
            truncateToSafeOffset(tmpFile, lastSafeBytes.get())
            // Checking cancellation first means an exception raised by cancelling the transfer is
            // reported as Cancelled.
            val error =
                if (handle.isCancelled) {
                  DownloadError.Cancelled
                } else {
                  classifyException(exception, request, tmpFile)
                }
            if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
              SpatialLogger.log(
                  Level.ERROR,
                  logger.category,
                  logger.scopeName,
                  "Download error",
                  mapOf("pakName" to request.pakName, "error" to error.toString()),
              )
            }
            handle.transitionTo(DownloadState.Failed(error))
          }

          override fun isCancelled(): Boolean = handle.isCancelled
        }

    // Transition to Downloading before the first HTTP request.
    handle.transitionTo(
        DownloadState.Downloading(
            DownloadProgress(
                bytesDownloaded = resumeFromByte,
                totalBytes = request.expectedSizeBytes,
                bytesPerSecond = 0L,
                resumedFromByte = resumeFromByte,
            )))

    // Re-check cancellation — cancel() may have fired before this point, and we should fail
    // fast rather than opening an HTTP connection that will just be torn down.
    if (handle.isCancelled) {
      // tmpFile may exist from a prior partial download; leave it for a future resume.
      handle.transitionTo(DownloadState.Failed(DownloadError.Cancelled))
      return
    }

    // Start streaming download, forwarding the request's headers and auth refresh callback.
    downloader.download(
        uri = request.uri,
        outFile = tmpFile,
        resumeFromByte = resumeFromByte,
        sink = sink,
        headers = request.headers,
        refreshAuthHeaders = request.refreshAuthHeaders,
    )
  }

  /**
   * Publishes [tmpFile] at [destFile].
   *
   * Tries a plain rename first. If that fails, copies [tmpFile] into a `.publish` staging file
   * next to [destFile], checks its size, and renames the staging file into place (deleting an
   * existing regular file at [destFile] before a second attempt). The parent directory is
   * fsynced after a successful publish.
   *
   * @return true if [destFile] now holds the downloaded content, false otherwise.
   */
  private fun finalizeRename(tmpFile: File, destFile: File): Boolean {
    if (tmpFile.renameTo(destFile)) {
      fsyncParentDir(destFile)
      return true
    }

    // Rename failed: copy to a staging file in the destination directory instead.
    val expectedSize = tmpFile.length()
    val parent = destFile.parentFile ?: return false
    // The nanoTime suffix gives each attempt its own staging name. Leftovers match PUBLISH_REGEX
    // and are reclaimed by cleanupStalePartials.
    val stage = File(parent, "${destFile.name}.${System.nanoTime()}.publish")
    val copySucceeded =
        try {
          FileInputStream(tmpFile).use { input ->
            FileOutputStream(stage).use { out ->
              input.copyTo(out)
              try {
                // Flushes the staged bytes before a rename makes them visible at destFile. A
                // failed sync does not fail the copy.
                out.fd.sync()
              } catch (_: IOException) {
                // Best-effort.
              }
            }
          }
          // The copy counts as successful only if the staged length equals the tmp length captured
          // before copying.
          stage.length() == expectedSize
        } catch (e: IOException) {
          if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
            SpatialLogger.log(
                Level.ERROR,
                logger.category,
                logger.scopeName,
                "finalizeRename copy fallback failed",
                mapOf(
                    "tmp" to tmpFile.absolutePath,
                    "dest" to destFile.absolutePath,
                    "error" to e.toString(),
                ),
            )
          }
          false
        }
    if (!copySucceeded) {
      stage.delete()
      return false
    }

    // tmpFile is deleted only after the staging file is in place, so it stays the source until
    // publishing has succeeded.
    if (stage.renameTo(destFile)) {
      tmpFile.delete()
      fsyncParentDir(destFile)
      return true
    }
    // Retry after removing an existing destination file.
    if (destFile.isFile) {
      // File.renameTo can fail when the target already exists, so an existing regular file is
      // removed before the retry. If the retry then fails, neither the old destination nor a
      // published file remains, only the staging copy.
      destFile.delete()
    }
    if (stage.renameTo(destFile)) {
      tmpFile.delete()
      fsyncParentDir(destFile)
      return true
    }
    if (SpatialLogger.isLoggable(Level.ERROR, logger.category)) {
      SpatialLogger.log(
          Level.ERROR,
          logger.category,
          logger.scopeName,
          "finalizeRename publish rename failed; destination was deleted before publish, staging file preserved at ${stage.absolutePath}",
          mapOf(
              "dest" to destFile.absolutePath,
              "stage" to stage.absolutePath,
          ),
      )
    }
    return false
  }

  /**
   * Truncates [file] to [safeBytes] bytes if the current size exceeds it, discarding data
   * written beyond the last reported offset so a resume starts from a clean boundary.
   *
   * No-op if the file doesn't exist, is already at or below [safeBytes], or can't be opened
   * for writing.
   */
  private fun truncateToSafeOffset(file: File, safeBytes: Long) {
    if (!file.exists()) return
    val currentLength = file.length()
    // safeBytes is an absolute offset. For example, with 10,485,760 bytes on disk and 10,000,000
    // last reported, the file is cut to 10,000,000. Negative offsets are ignored.
    if (currentLength > safeBytes && safeBytes >= 0) {
      try {
        RandomAccessFile(file, "rw").use { raf -> raf.setLength(safeBytes) }
        if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
          SpatialLogger.log(
              Level.INFO,
              logger.category,
              logger.scopeName,
              "Truncated partial file to safe offset",
              mapOf(
                  "file" to file.name,
                  "from" to currentLength.toString(),
                  "to" to safeBytes.toString(),
              ),
          )
        }
      } catch (_: IOException) {
        // Best-effort truncation.
      }
    }
  }

  /** Runs size and [DownloadRequest.validator] checks against the downloaded file. */
  private fun runValidation(request: DownloadRequest, file: File): DownloadError? {
    // File must exist on disk before anything else is checked.
    if (!file.exists()) {
      return DownloadError.IoError(
          FileNotFoundException("File missing after download: ${file.absolutePath}"),
          file,
      )
    }

    // Size check.
    val expected = request.expectedSizeBytes
    if (expected != null) {
      val actualSize = file.length()
      if (actualSize != expected) {
        return DownloadError.SizeMismatch(expected, actualSize)
      }
    }

    // Run caller's validator if provided.
    val validator = request.validator ?: return null

    val timeoutMs = request.validatorTimeoutMs
    // With no timeout, the validator blocks this download worker for as long as it runs.
    if (timeoutMs == null) {
      // Unbounded path — validator runs inline on the download worker thread.
      return try {
        validator(file)
      } catch (t: Throwable) {
        DownloadError.ValidationFailed("Validator threw: ${t.javaClass.simpleName}: ${t.message}")
      }
    }

    // Bounded path — run validator on the single-thread validator executor, wait with timeout.
    // On timeout, the task may keep running in the background, but the caller gets a typed
    // error and unblocks immediately.
    val task =
        Callable<DownloadError?> {
          try {
            validator(file)
          } catch (_: InterruptedException) {
            // Thread was interrupted (e.g. Future.cancel). Restore the interrupt flag.
            Thread.currentThread().interrupt()
            // When the wait below has already timed out, this result is never read.
            DownloadError.ValidationFailed("Validator interrupted (likely timeout)")
          } catch (t: Throwable) {
            DownloadError.ValidationFailed(
                "Validator threw: ${t.javaClass.simpleName}: ${t.message}",
            )
          }
        }
    // The timeout below starts at submission, and this is one thread shared by every download, so
    // a validation queued behind another download's validator spends part of its budget waiting. A
    // validator that ignores interruption keeps the thread busy after its own timeout.
    val future = validatorExecutor.submit(task)
    return try {
      future.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
      // Request interruption (best-effort).
      future.cancel(true)
      DownloadError.ValidationFailed("Validator timed out after ${timeoutMs}ms")
    } catch (e: ExecutionException) {
      // Exceptions are already caught in the Callable above, but handle defensively.
      val cause = e.cause
      val causeName = cause?.javaClass?.simpleName
      DownloadError.ValidationFailed("Validator threw: $causeName: ${cause?.message}")
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      DownloadError.ValidationFailed("Validator wait interrupted")
    }
  }

  /** Maps an exception from [PakDownloader] to a [DownloadError]. */
  private fun classifyException(
      exception: Exception,
      request: DownloadRequest,
      tmpFile: File,
  ): DownloadError {
    // UnknownHostException, ConnectException and the socket exceptions are IOException subclasses,
    // so they must stay above the IOException branch to map to NetworkFailure rather than IoError.
    return when (exception) {
      is InterruptedException -> DownloadError.Cancelled
      is HttpStatusException ->
          DownloadError.NetworkFailure(exception, httpStatus = exception.statusCode)
      is UnknownHostException,
      is ConnectException,
      is SocketTimeoutException,
      is SocketException -> DownloadError.NetworkFailure(exception, null)
      is IOException -> {
        // Heuristic for disk full: there's no dedicated exception subclass, so detect it from
        // the message and promote it to DiskFull.
        val diskFullHeuristic =
            exception.message?.let { msg ->
              msg.contains("No space left") || msg.contains("ENOSPC")
            } ?: false
        if (diskFullHeuristic) {
          DownloadError.DiskFull(
              bytesWritten = if (tmpFile.exists()) tmpFile.length() else 0L,
              requiredBytes = request.expectedSizeBytes,
          )
        } else {
          DownloadError.IoError(exception, request.destinationFile)
        }
      }
      else -> DownloadError.Unknown(exception)
    }
  }

  /**
   * Cleans up stale partial download artifacts from [directory]. A partial is any
   * `{name}.pak.tmp`, `{name}.pak.N.tmp` or `{name}.pak.N.publish` file whose last-modified
   * timestamp is older than [maxAgeMs]. Partials belonging to a destination locked by an active
   * download in [lockedFiles] are skipped.
   *
   * Intended to be called on startup (or periodically) to reclaim disk space from interrupted
   * downloads.
   *
   * Returns the number of files deleted.
   */
  public fun cleanupStalePartials(directory: File, maxAgeMs: Long): Int {
    if (!directory.exists() || !directory.isDirectory) return 0
    // For example, maxAgeMs 3,600,000 keeps partials modified within the last hour. A zero or
    // negative value puts the cutoff at or after now, so every partial becomes eligible.
    val cutoff = System.currentTimeMillis() - maxAgeMs
    var count = 0
    directory.listFiles()?.forEach { file ->
      if (!file.isFile) return@forEach
      // Age is checked before the name, so recently modified files are skipped whatever they are
      // called.
      if (file.lastModified() >= cutoff) return@forEach
      val name = file.name
      val isPartial =
          name.matches(TMP_REGEX) ||
              // Also catch orphan .publish files from crashed finalize operations.
              name.matches(PUBLISH_REGEX)
      if (!isPartial) return@forEach
      // Convert the partial path back to the destination path used as the lockedFiles key:
      //   `foo.pak.tmp`       ->  `foo.pak`
      //   `foo.pak.N.tmp`     ->  `foo.pak`
      //   `foo.pak.N.publish` ->  `foo.pak`
      val absolute = file.absolutePath
      // The result must equal destFile.absolutePath as used by executeDownload, or a partial of a
      // running download would not be recognised as locked.
      val activePath =
          if (absolute.endsWith(".pak.tmp")) {
            absolute.removeSuffix(".tmp")
          } else {
            ALT_PARTIAL_SUFFIX_REGEX.replace(absolute, "")
          }
      // Partials of a destination locked by a running download are kept regardless of age, since
      // the worker may still be writing them.
      if (!lockedFiles.containsKey(activePath) && file.delete()) {
        count++
        if (SpatialLogger.isLoggable(Level.INFO, logger.category)) {
          SpatialLogger.log(
              Level.INFO,
              logger.category,
              logger.scopeName,
              "Deleted stale partial",
              mapOf("file" to name),
          )
        }
      }
    }
    return count
  }

  /**
   * Rolling-window speed tracker for bytes/sec measurement.
   *
   * Uses a 2-second window so that resumed downloads (where initial bytes differ
   * from the session start) and speed changes are reflected promptly. The window resets by
   * updating [windowStartTime] and [windowStartBytes] once the window duration has elapsed.
   */
  private class SpeedTracker(initialBytes: Long = 0L) {
    private var windowStartTime = System.nanoTime()
    /**
     * On resume the window starts at the resumed offset, so bytes already on disk are not counted
     * as speed.
     */
    private var windowStartBytes = initialBytes
    private var lastSpeed = 0L

    /**
     * Updates the speed tracker with the current byte offset.
     *
     * @return Approximate bytes per second over the last [SPEED_WINDOW_NS] window.
     */
    @Synchronized
    public fun update(currentBytes: Long): Long {
      val now = System.nanoTime()
      val windowDuration = now - windowStartTime
      if (windowDuration >= SPEED_WINDOW_NS) {
        val deltaBytes = currentBytes - windowStartBytes
        // Bytes per second over the elapsed window. For example, 3,145,728 bytes over
        // 2,000,000,000 ns gives 1,572,864 B/s. The value is returned unchanged until the next
        // window closes, so the first 2 seconds after start or reset report 0.
        lastSpeed = if (windowDuration > 0) deltaBytes * 1_000_000_000L / windowDuration else 0L
        windowStartTime = now
        windowStartBytes = currentBytes
      }
      return lastSpeed
    }

    /**
     * Restarts the rolling window at [currentBytes] and clears the last speed. Called when the
     * byte stream restarted so the speed doesn't carry stale data.
     */
    @Synchronized
    public fun reset(currentBytes: Long) {
      // Clearing lastSpeed makes update() report 0 until a full window has passed after the
      // restart.
      windowStartTime = System.nanoTime()
      windowStartBytes = currentBytes
      lastSpeed = 0L
    }
  }
}
