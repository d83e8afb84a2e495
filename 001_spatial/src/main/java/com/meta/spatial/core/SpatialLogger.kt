@file:OptIn(ExperimentalTypeInference::class)

package com.meta.spatial.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.ExperimentalTypeInference

/**
 * High-performance logging for the Spatial SDK.
 *
 * This logger is optimized for performance with:
 * - Lazy message evaluation (message construction only when logging)
 * - Thread-local date formatters (no synchronization overhead)
 * - System property caching (5-second refresh interval)
 * - Category-specific log level overrides
 *
 * Usage:
 * ```kotlin
 * // Simple logging with lazy message evaluation
 * SpatialLogger.debug(Category.GRAPHICS) { "Loading mesh: $path" }
 *
 * // Structured logging with context
 * SpatialLogger.info(Category.ECS) {
 *     "Entity created" to mapOf("id" to entity.toString(), "name" to name)
 * }
 *
 * // Scoped logging for a component
 * val log = SpatialLogger.scoped(Category.PANEL, "MainMenu")
 * log.info { "Panel initialized" }
 *
 * // Timed operations
 * SpatialLogger.timed(Category.PERF, "MeshLoad") {
 *     loadMesh(path)
 * }
 *
 * // Set category log level at runtime
 * SpatialLogger.setCategoryLevel(Category.GRAPHICS, Level.VERBOSE)
 * ```
 *
 * @see Category for available log categories
 * @see Level for log levels (VERBOSE through ERROR)
 */
object SpatialLogger {

  // ══════════════════════════════════════════════════════════════════════════
  // Log Levels
  // ══════════════════════════════════════════════════════════════════════════

  /**
   * Log levels in order of increasing severity.
   *
   * Lower priority values are more verbose.
   */
  enum class Level(val priority: Int, val shortName: String) {
    VERBOSE(0, "V"), // Very detailed tracing
    DEBUG(1, "D"), // Debugging information
    INFO(2, "I"), // General information
    WARN(3, "W"), // Warnings
    ERROR(4, "E"), // Errors
    /**
     * NONE sits above every emitting level, so no VERBOSE..ERROR message passes when it is the
     * effective level.
     */
    NONE(5, "X") // Disable logging for this category
  }

  // ══════════════════════════════════════════════════════════════════════════
  // Log Categories
  // ══════════════════════════════════════════════════════════════════════════

  /**
   * Categories for organizing and filtering log output.
   *
   * Each category can have an independent log level, allowing fine-grained
   * control over debug output in different areas of the SDK.
   */
  enum class Category(val displayName: String, val description: String) {
    // Core Systems
    ECS("ECS", "Entity-Component-System operations: entity creation, component updates, queries"),
    SYSTEM("System", "System lifecycle: registration, execution, queries"),
    SCENE("Scene", "Scene lifecycle: loading, ready, transitions, cleanup"),
    LIFECYCLE("Lifecycle", "Activity/Service lifecycle: onCreate, onResume, onPause, onDestroy"),

    // Rendering
    PANEL("Panel", "Panel operations: creation, rendering, input, composition"),
    INPUT("Input", "User input: controllers, hand tracking, gaze, gestures"),
    GRAPHICS("Graphics", "Graphics/rendering: mesh loading, materials, shaders, draw calls"),
    MESH("Mesh", "Mesh operations: loading, creation, procedural generation"),

    // Spatial & Physics
    TRANSFORM("Transform", "Transform operations: position, rotation, scale, hierarchy"),
    PHYSICS("Physics", "Physics simulation: collisions, rigidbodies, constraints"),
    SPATIAL("Spatial", "Spatial features: anchors, planes, scene understanding"),

    // Assets & System
    ASSET("Asset", "Asset loading: GLXF, models, textures, audio"),
    AUDIO("Audio", "Audio system: spatialized audio, playback, streaming"),
    NETWORK("Network", "Networking: multiplayer, data sync, remote operations"),
    PERF("Perf", "Performance: timing, frame rate, memory, profiling"),
    DEBUG("Debug", "General debugging information"),

    // Extended Systems
    AVATAR("Avatar", "Avatar system: loading, animation, tracking"),
    MR("MR", "Mixed Reality: passthrough, scene mesh, spatial anchors"),
    ANIMATION("Animation", "Animation system: playback, blending, state machines"),
    TOOLKIT("Toolkit", "Toolkit utilities: loaders, builders, helpers")
  }

  // Per-category log level overrides
  private val categoryLevelOverrides = ConcurrentHashMap<Category, Level>()

  // Log callbacks for external integration
  private val logCallbacks = mutableListOf<LogCallback>()
  private val callbackLock = Any()

  /**
   * Callback interface for receiving log events.
   *
   * Register callbacks to integrate with crash reporting, analytics, or other
   * logging systems.
   */
  fun interface LogCallback {
    /**
     * Called when a log message is emitted.
     *
     * @param level The log level (VERBOSE, DEBUG, INFO, WARN, ERROR).
     * @param category The log category (e.g., GRAPHICS, ECS).
     * @param tag The log tag string (typically class/component name).
     * @param message The log message content.
     * @param context Structured context data as key-value pairs.
     * @param timestamp Timestamp in milliseconds when the log was emitted.
     */
    fun onLog(
        level: Level,
        category: Category,
        tag: String,
        message: String,
        context: Map<String, Any?>,
        timestamp: Long,
    )
  }

  // Cached system property values (refreshed periodically)
  @Volatile private var cachedGlobalLevel: Level? = null
  /**
   * A value of 0 makes the cache look expired, so the next check reads the property again.
   */
  @Volatile private var lastLevelCheckTime: Long = 0
  private const val LEVEL_CACHE_DURATION_MS: Long = 5000 // 5 seconds

  // Thread-local date formatters to avoid synchronization overhead
  private val timestampFormat = ThreadLocal.withInitial {
    // SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
    // sharing one.
    SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
  }

  /**
   * The two properties read are "debug.spatial.log.level" for the global level and
   * "debug.spatial.log.<CATEGORY>" per category.
   */
  private const val PROP_PREFIX = "debug.spatial.log"
  @PublishedApi internal const val GLOBAL_TAG = "SPATIAL"
  private const val EXEC_TAG = "SPATIALSDK_EXEC"

  /** Register a callback that receives every emitted log event. */
  fun addLogCallback(callback: LogCallback) {
    // Duplicates are allowed. A callback added twice is invoked twice per event, and each remove
    // takes out only one occurrence.
    synchronized(callbackLock) { logCallbacks.add(callback) }
  }

  /** Unregister a previously added log callback. */
  fun removeLogCallback(callback: LogCallback) {
    synchronized(callbackLock) { logCallbacks.remove(callback) }
  }

  /** Clear all category level overrides and revert to global level. */
  fun clearAllCategoryLevels() {
    // Afterwards each category goes back to its system property, then to the global level.
    categoryLevelOverrides.clear()
  }

  /** Invalidate the cached global level to force re-read from system property. */
  fun invalidateLevelCache() {
    cachedGlobalLevel = null
    // Clearing the level alone already forces a re-read. Zeroing the time keeps the two fields
    // consistent.
    lastLevelCheckTime = 0
  }

  /**
   * Log verbose message with lazy evaluation.
   *
   * @param category The log category.
   * @param messageProvider Lambda that provides the message and optional context.
   */
  @OverloadResolutionByLambdaReturnType
  @JvmName("verboseWithContext")
  inline fun verbose(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    // The provider runs only when the level passes, so string building costs nothing for filtered
    // messages.
    if (isLoggable(Level.VERBOSE, category)) {
      val (message, context) = messageProvider()
      log(Level.VERBOSE, category, GLOBAL_TAG, message, context)
    }
  }

  /** Log verbose message with lazy evaluation (no context). */
  @OverloadResolutionByLambdaReturnType
  inline fun verbose(category: Category, message: () -> String) {
    if (isLoggable(Level.VERBOSE, category)) {
      log(Level.VERBOSE, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /** Log debug message with lazy evaluation and optional context. */
  @OverloadResolutionByLambdaReturnType
  @JvmName("debugWithContext")
  inline fun debug(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.DEBUG, category)) {
      val (message, context) = messageProvider()
      log(Level.DEBUG, category, GLOBAL_TAG, message, context)
    }
  }

  /** Log debug message with lazy evaluation (no context). */
  @OverloadResolutionByLambdaReturnType
  inline fun debug(category: Category, message: () -> String) {
    if (isLoggable(Level.DEBUG, category)) {
      log(Level.DEBUG, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /** Log info message with lazy evaluation and optional context. */
  @OverloadResolutionByLambdaReturnType
  @JvmName("infoWithContext")
  inline fun info(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.INFO, category)) {
      val (message, context) = messageProvider()
      log(Level.INFO, category, GLOBAL_TAG, message, context)
    }
  }

  /** Log info message with lazy evaluation (no context). */
  @OverloadResolutionByLambdaReturnType
  inline fun info(category: Category, message: () -> String) {
    if (isLoggable(Level.INFO, category)) {
      log(Level.INFO, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /** Log warning message with lazy evaluation and optional context. */
  @OverloadResolutionByLambdaReturnType
  @JvmName("warnWithContext")
  inline fun warn(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.WARN, category)) {
      val (message, context) = messageProvider()
      log(Level.WARN, category, GLOBAL_TAG, message, context)
    }
  }

  /** Log warning message with lazy evaluation (no context). */
  @OverloadResolutionByLambdaReturnType
  inline fun warn(category: Category, message: () -> String) {
    if (isLoggable(Level.WARN, category)) {
      log(Level.WARN, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /** Log error message with lazy evaluation and optional context. */
  @OverloadResolutionByLambdaReturnType
  @JvmName("errorWithContext")
  inline fun error(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      log(Level.ERROR, category, GLOBAL_TAG, message, context)
    }
  }

  /** Log error message with lazy evaluation (no context). */
  @OverloadResolutionByLambdaReturnType
  inline fun error(category: Category, message: () -> String) {
    if (isLoggable(Level.ERROR, category)) {
      log(Level.ERROR, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /** Log exception with full stack trace. */
  inline fun error(
      category: Category,
      throwable: Throwable,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      // The exception keys are added last, so they replace any caller entries named "exception",
      // "exceptionMessage" or "stackTrace".
      val contextWithException =
          context +
              mapOf(
                  "exception" to throwable::class.simpleName,
                  "exceptionMessage" to throwable.message,
                  "stackTrace" to Log.getStackTraceString(throwable),
              )
      log(Level.ERROR, category, GLOBAL_TAG, message, contextWithException)
    }
  }

  // Kotlin names for the context overloads above, whose JVM names are *WithContext.
  @JvmName("verboseWithContextKt")
  inline fun verboseWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) =
      verbose(category, messageProvider)

  @JvmName("debugWithContextKt")
  inline fun debugWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) =
      debug(category, messageProvider)

  @JvmName("infoWithContextKt")
  inline fun infoWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) =
      info(category, messageProvider)

  @JvmName("warnWithContextKt")
  inline fun warnWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) =
      warn(category, messageProvider)

  @JvmName("errorWithContextKt")
  inline fun errorWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) =
      error(category, messageProvider)

  /** Create a scoped logger for a specific component. */
  fun scoped(category: Category, scopeName: String): ScopedLogger =
      ScopedLogger(category, scopeName)

  /** Log the duration of an operation at DEBUG level. Example: timed(Category.PERF, "MeshLoad") {
   * loadMesh(path) }. */
  inline fun <T> timed(category: Category, operationName: String, block: () -> T): T {
    val startTime = System.nanoTime()
    return try {
      block()
    } finally {
      // Nanoseconds are converted to fractional milliseconds, e.g. 2_500_000 ns gives 2.5, which
      // formatValue prints as "2.500". Because this is in finally, the duration is logged even
      // when block throws, and the exception then propagates.
      val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
      log(
          Level.DEBUG,
          category,
          GLOBAL_TAG,
          "Operation completed",
          mapOf("operation" to operationName, "durationMs" to durationMs),
      )
    }
  }

  /**
   * Log entry into a method at DEBUG level.
   *
   * Use at the start of important methods to trace execution flow.
   */
  inline fun enter(category: Category, methodName: () -> String) {
    if (isLoggable(Level.DEBUG, category)) {
      log(Level.DEBUG, category, GLOBAL_TAG, "ENTER: ${methodName()}", emptyMap())
    }
  }

  /**
   * Log exit from a method at DEBUG level.
   *
   * Use before returning from important methods.
   */
  inline fun exit(category: Category, methodName: () -> String) {
    if (isLoggable(Level.DEBUG, category)) {
      log(Level.DEBUG, category, GLOBAL_TAG, "EXIT: ${methodName()}", emptyMap())
    }
  }

  /**
   * Log execution start at INFO level for critical checkpoints.
   *
   * Uses a distinctive tag format for easy manual debugging via logcat. Format: [CHECKPOINT] EXECUTING
   * | key=value ...
   *
   * These logs are part of the standard logging system and can be enabled/disabled via system
   * properties like all other logs.
   */
  fun execStart(checkpoint: String, context: Map<String, Any?> = emptyMap()) {
    // Use INFO level with category LIFECYCLE for execution checkpoints
    // This respects the standard logging filter system
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) {
      // Checkpoints are gated by the LIFECYCLE category's INFO level, so overriding LIFECYCLE also
      // silences them.
      return
    }
    val contextStr =
        if (context.isNotEmpty())
            " | ${context.entries.joinToString(" ") { (key, value) -> "$key=${formatValue(value)}" }}"
        else ""
    val message = "[$checkpoint] EXECUTING$contextStr"
    // This bypasses log(), so the line has no category or timestamp prefix, goes to EXEC_TAG, and
    // is never sent to callbacks.
    Log.i(EXEC_TAG, message)
  }

  /**
   * Log execution end at INFO level for critical checkpoints.
   *
   * Uses a distinctive tag format for easy manual debugging via logcat. Format: [CHECKPOINT] FINISHED |
   * key=value ...
   *
   * These logs are part of the standard logging system and can be enabled/disabled via system
   * properties like all other logs.
   */
  fun execFinish(checkpoint: String, context: Map<String, Any?> = emptyMap()) {
    // Use INFO level with category LIFECYCLE for execution checkpoints
    // This respects the standard logging filter system
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) {
      return
    }
    val contextStr =
        if (context.isNotEmpty())
            " | ${context.entries.joinToString(" ") { (key, value) -> "$key=${formatValue(value)}" }}"
        else ""
    val message = "[$checkpoint] FINISHED$contextStr"
    Log.i(EXEC_TAG, message)
  }

  /** Set the log level for a specific category at runtime. */
  fun setCategoryLevel(category: Category, level: Level) {
    // This takes effect on the next check; the 5-second cache does not delay it.
    categoryLevelOverrides[category] = level
  }

  /** Clear the log level override for a specific category. */
  fun clearCategoryLevel(category: Category) {
    categoryLevelOverrides.remove(category)
  }

  /**
   * Scoped logger that tags all messages with a component name.
   *
   * Example:
   * ```kotlin
   * val log = SpatialLogger.scoped(Category.GRAPHICS, "MeshLoader")
   * log.debug { "Loading asset" }  // "[SPATIAL][GRAPHICS][<time>][MeshLoader] Loading asset"
   * ```
   *
   * @property category The log category for all messages from this logger.
   * @property scopeName The scope name used as the tag of all log messages.
   */
  class ScopedLogger(val category: Category, @PublishedApi internal val scopeName: String) {

    /**
     * Both overloads take a () -> ... lambda and would have the same JVM signature, so JvmName
     * keeps them distinct. The return type of the lambda chooses the overload.
     */
    @OverloadResolutionByLambdaReturnType
    @JvmName("verboseWithContext")
    inline fun verbose(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.VERBOSE, category)) {
        val (message, context) = messageProvider()
        log(Level.VERBOSE, category, scopeName, message, context)
      }
    }

    @OverloadResolutionByLambdaReturnType
    inline fun verbose(message: () -> String) {
      if (isLoggable(Level.VERBOSE, category)) {
        log(Level.VERBOSE, category, scopeName, message(), emptyMap())
      }
    }

    @OverloadResolutionByLambdaReturnType
    @JvmName("debugWithContext")
    inline fun debug(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.DEBUG, category)) {
        val (message, context) = messageProvider()
        log(Level.DEBUG, category, scopeName, message, context)
      }
    }

    @OverloadResolutionByLambdaReturnType
    inline fun debug(message: () -> String) {
      if (isLoggable(Level.DEBUG, category)) {
        log(Level.DEBUG, category, scopeName, message(), emptyMap())
      }
    }

    @OverloadResolutionByLambdaReturnType
    @JvmName("infoWithContext")
    inline fun info(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.INFO, category)) {
        val (message, context) = messageProvider()
        log(Level.INFO, category, scopeName, message, context)
      }
    }

    @OverloadResolutionByLambdaReturnType
    inline fun info(message: () -> String) {
      if (isLoggable(Level.INFO, category)) {
        log(Level.INFO, category, scopeName, message(), emptyMap())
      }
    }

    @OverloadResolutionByLambdaReturnType
    @JvmName("warnWithContext")
    inline fun warn(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.WARN, category)) {
        val (message, context) = messageProvider()
        log(Level.WARN, category, scopeName, message, context)
      }
    }

    @OverloadResolutionByLambdaReturnType
    inline fun warn(message: () -> String) {
      if (isLoggable(Level.WARN, category)) {
        log(Level.WARN, category, scopeName, message(), emptyMap())
      }
    }

    @OverloadResolutionByLambdaReturnType
    @JvmName("errorWithContext")
    inline fun error(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        log(Level.ERROR, category, scopeName, message, context)
      }
    }

    @OverloadResolutionByLambdaReturnType
    inline fun error(message: () -> String) {
      if (isLoggable(Level.ERROR, category)) {
        log(Level.ERROR, category, scopeName, message(), emptyMap())
      }
    }

    // Kotlin names for the context overloads above, whose JVM names are *WithContext.
    @JvmName("verboseWithContextKt")
    inline fun verboseWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) = verbose(messageProvider)

    @JvmName("debugWithContextKt")
    inline fun debugWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) = debug(messageProvider)

    @JvmName("infoWithContextKt")
    inline fun infoWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) = info(messageProvider)

    @JvmName("warnWithContextKt")
    inline fun warnWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) = warn(messageProvider)

    @JvmName("errorWithContextKt")
    inline fun errorWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) = error(messageProvider)

    /**
     * This is the same as the object-level error-with-throwable, except the scope name is used as
     * the tag.
     */
    inline fun error(
        throwable: Throwable,
        messageProvider: () -> Pair<String, Map<String, Any?>>,
    ) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        val contextWithException =
            context +
                mapOf(
                    "exception" to throwable::class.simpleName,
                    "exceptionMessage" to throwable.message,
                    "stackTrace" to Log.getStackTraceString(throwable),
                )
        log(Level.ERROR, category, scopeName, message, contextWithException)
      }
    }

    inline fun <T> timed(operationName: String, block: () -> T): T {
      val startTime = System.nanoTime()
      return try {
        block()
      } finally {
        val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
        log(
            Level.DEBUG,
            category,
            scopeName,
            "Operation completed",
            mapOf("operation" to operationName, "durationMs" to durationMs),
        )
      }
    }
  }

  // ══════════════════════════════════════════════════════════════════════════
  // Core Logging Implementation
  // ══════════════════════════════════════════════════════════════════════════

  /**
   * Determines if a message at the given level should be logged.
   *
   * Checks category-specific overrides first, then falls back to global level from system property
   * `debug.spatial.log.level`.
   */
  fun isLoggable(level: Level, category: Category): Boolean {
    val effectiveLevel = getEffectiveLevel(category)
    // Lower priority means more verbose. For example, DEBUG (1) against an effective WARN (3)
    // gives 1 >= 3, which is false, so the message is dropped.
    return level.priority >= effectiveLevel.priority
  }

  /** Get the effective log level for a category (considering overrides and global level). */
  fun getEffectiveLevel(category: Category): Level {
    // Check category-specific override first
    categoryLevelOverrides[category]?.let {
      // A runtime override wins over both system properties.
      return it
    }

    // Check per-category system property
    try {
      // The per-category property is looked up by reflection on every call that has no runtime
      // override; only the global level is cached.
      val systemPropertiesClass = Class.forName("android.os.SystemProperties")
      val getMethod =
          systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
      val categoryLevel =
          getMethod.invoke(null, "$PROP_PREFIX.${category.name}", "") as String
      if (categoryLevel.isNotEmpty()) {
        Level.entries
            .find { it.name.equals(categoryLevel, ignoreCase = true) }
            ?.let {
              return it
            }
      }
    } catch (e: Exception) {
      // Ignore, fall through to global level
    }

    // Fall back to global level
    return getGlobalLevel()
  }

  /** Internal log method with all context. */
  @PublishedApi
  internal fun log(
      level: Level,
      category: Category,
      tag: String,
      message: String,
      context: Map<String, Any?>,
  ) {
    // This check is needed because timed() calls log without checking first. The inline helpers
    // check before building the message, so they pass this test twice.
    if (!isLoggable(level, category)) return

    val timestamp = System.currentTimeMillis()
    // withInitial always supplies a formatter, so the raw-millis fallback should not be reached.
    val formattedTimestamp = timestampFormat.get()?.format(Date(timestamp)) ?: timestamp.toString()

    // Build the message string
    val contextStr =
        if (context.isNotEmpty()) {
          " | ${context.entries.joinToString(" ") { (key, value) -> "$key=${formatValue(value)}" }}"
        } else {
          ""
        }

    // The line is built from the enum name and the tag, e.g.
    // "[SPATIAL][GRAPHICS][12:03:04.567][MeshLoader] Loading asset | id=3".
    val fullMessage = "[$GLOBAL_TAG][${category.name}][$formattedTimestamp][$tag] $message$contextStr"

    // Output to Android logcat
    when (level) {
      Level.VERBOSE -> Log.v(GLOBAL_TAG, fullMessage)
      Level.DEBUG -> Log.d(GLOBAL_TAG, fullMessage)
      Level.INFO -> Log.i(GLOBAL_TAG, fullMessage)
      Level.WARN -> Log.w(GLOBAL_TAG, fullMessage)
      Level.ERROR -> Log.e(GLOBAL_TAG, fullMessage)
      // NONE writes nothing to logcat, but registered callbacks below are still invoked.
      Level.NONE -> {}
    }

    // Dispatch to callbacks
    synchronized(callbackLock) {
      logCallbacks.forEach { callback ->
        try {
          // One failing callback does not stop the rest. Only Exception is caught, so an Error
          // propagates to the logging caller.
          callback.onLog(level, category, tag, message, context, timestamp)
        } catch (e: Exception) {
          // Avoid recursive logging
          Log.e(GLOBAL_TAG, "Log callback error: ${e.message}")
        }
      }
    }
  }

  /** Get the global log level from system property `debug.spatial.log.level`. */
  private fun getGlobalLevel(): Level {
    // The global level is re-read at most once every LEVEL_CACHE_DURATION_MS, so a changed
    // property can take up to 5 seconds to apply unless invalidateLevelCache() is called.
    val now = System.currentTimeMillis()

    // Use cached value if still valid
    cachedGlobalLevel?.let { cached ->
      if (now - lastLevelCheckTime < LEVEL_CACHE_DURATION_MS) {
        return cached
      }
    }

    // Refresh cached value from system property
    val levelStr =
        try {
          val systemPropertiesClass = Class.forName("android.os.SystemProperties")
          val getMethod =
              systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
          // When the property is unset, get() returns the supplied default, giving "INFO" in debug
          // builds and "WARN" in release builds.
          getMethod.invoke(null, "$PROP_PREFIX.level", defaultLevel) as String
        } catch (e: Exception) {
          defaultLevel
        }

    // An unrecognised global property value falls back to INFO, not to the build default, so a
    // typo still gives INFO logging even in a release build.
    val level = Level.entries.find { it.name.equals(levelStr, ignoreCase = true) } ?: Level.INFO
    cachedGlobalLevel = level
    lastLevelCheckTime = now

    return level
  }

  /**
   * Context is written as space-separated key=value pairs. Strings containing a space, '|' or '='
   * are quoted with inner quotes escaped, e.g. a b gives "a b". Map keys are not passed through
   * this function.
   */
  private fun formatValue(value: Any?): String =
      when (value) {
        null -> "null"
        is String ->
            if (value.contains(' ') || value.contains('|') || value.contains('=')) {
              "\"${value.replace("\"", "\\\"")}\""
            } else {
              value
            }
        is Collection<*> -> "[${value.joinToString(",") { formatValue(it) }}]"
        is Array<*> -> "[${value.joinToString(",") { formatValue(it) }}]"
        is Map<*, *> -> "{${value.entries.joinToString(",") { entry -> "${entry.key}:${formatValue(entry.value)}" }}}"
        is Float, is Double -> String.format(Locale.US, "%.3f", value)
        else -> value.toString()
      }

  /**
   * Get the default log level based on build type.
   *
   * Debug builds default to `INFO` level, while release builds default to `WARN` level.
   */
  private val defaultLevel: String
    get() =
        if (BuildConfig.DEBUG) {
          "INFO"
        } else {
          "WARN"
        }
}
