package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.PakManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves asset URIs to locale-specific variants at load time. When enabled, checks for localized
 * variants (e.g., models/es/foo.glb) before falling back to the original path.
 *
 * Disabled by default. Call [initialize] to enable.
 */
object LocalizedAssetResolver {
  /**
   * Volatile so a call from one thread is seen by resolving threads without locking.
   */
  @Volatile private var enabled = false
  @Volatile private var context: Context? = null
  @Volatile private var localeOverride: Locale? = null

  // Cache: assetPath -> resolvedPath (cleared on locale change)
  private val resolutionCache = ConcurrentHashMap<String, String>()

  // Cache: uriString -> exists (cleared on locale change)
  private val existenceCache = ConcurrentHashMap<String, Boolean>()

  /**
   * Enables localization-aware asset resolution.
   *
   * @param context The Android context (application context is extracted internally).
   * @param locale Optional locale override. If null, uses Locale.getDefault() at resolution time.
   */
  fun initialize(context: Context, locale: Locale? = null) {
    // Kept for the process lifetime, so the application context is stored rather than an Activity.
    this.context = context.applicationContext
    this.localeOverride = locale
    this.enabled = true
    // Drops results cached under an earlier locale or while disabled.
    clearCache()
  }

  /** Disables localization-aware asset resolution. */
  fun disable() {
    enabled = false
    clearCache()
  }

  /** Returns true if localization-aware asset resolution is enabled. */
  fun isEnabled(): Boolean = enabled && context != null

  /** Sets the active locale. Clears the resolution cache so subsequent lookups use the new locale. */
  fun setLocale(locale: Locale) {
    localeOverride = locale
    clearCache()
  }

  /** Clears all cached resolution results. */
  fun clearCache() {
    resolutionCache.clear()
    existenceCache.clear()
  }

  /**
   * Resolves a URI to a locale-specific variant if one exists. Handles apk:// and pak:// URIs as
   * well as URIs without a scheme. Other URI schemes return unchanged.
   *
   * @param uri The original URI.
   * @return The resolved URI (same as input if no localized variant found or URI type unsupported).
   */
  fun resolve(uri: Uri): Uri {
    // Needs both the enabled flag and a context.
    if (!isEnabled()) return uri

    val scheme = uri.scheme
    // Only handle apk:// and pak:// URIs for now
    if (scheme != null && scheme != "apk" && scheme != "pak") return uri

    val path = uri.path ?: return uri
    val resolvedPath =
        if (scheme == "pak") {
          // The cache key includes the pak host, so the same path in two paks is cached
          // separately.
          resolveAssetPathForExistsCheck(path, "pak://${uri.host}/") { candidateAssetPath ->
            assetExistsAtUri(Uri.parse("pak://${uri.host}/$candidateAssetPath"))
          }
        } else {
          resolveAssetPath(path)
        }
    // No variant found: the input URI is returned as is.
    if (resolvedPath == path) return uri

    // Reconstruct URI with the resolved path
    return if (scheme == "apk") {
      // apk URIs have an empty host, hence three slashes.
      Uri.parse("apk:///$resolvedPath")
    } else if (scheme == "pak") {
      Uri.parse("pak://${uri.host}/$resolvedPath")
    } else {
      Uri.parse(resolvedPath)
    }
  }

  /**
   * Resolves an asset path to a locale-specific variant. For example, "models/hero.glb" with locale
   * "es" becomes "models/es/hero.glb" if that file exists as an APK asset.
   *
   * @param assetPath The original asset path (e.g., "models/hero.glb").
   * @return The resolved path, or the original if no localized variant exists.
   */
  fun resolveAssetPath(assetPath: String): String {
    return resolveAssetPathForExistsCheck(assetPath, "apk:///") { candidateAssetPath ->
      assetExistsAtUri(Uri.parse("apk:///$candidateAssetPath"))
    }
  }

  private fun resolveAssetPathForExistsCheck(
      assetPath: String,
      cacheKeyPrefix: String,
      existsAt: (String) -> Boolean,
  ): String {
    if (!isEnabled()) return assetPath

    val normalizedPath = normalizeAssetPath(assetPath)
    val cacheKey = "$cacheKeyPrefix$normalizedPath"

    // Results are cached with the locale in force at the first lookup. A change to
    // Locale.getDefault() alone does not clear them; only initialize, disable, setLocale or
    // clearCache do.
    return resolutionCache.computeIfAbsent(cacheKey) { _ -> pickCandidate(normalizedPath, existsAt) }
  }

  private fun pickCandidate(normalizedPath: String, existsAt: (String) -> Boolean): String {
    // For es-ES and "models/hero.glb", tries "models/es_ES/hero.glb", then "models/es/hero.glb",
    // then the original.
    val locale = localeOverride ?: Locale.getDefault()
    val lang = locale.language.lowercase(Locale.ROOT)
    val country = locale.country.uppercase(Locale.ROOT)

    // Try most-specific variant first, then language-only, then fallback to original.
    val variantCandidates = mutableListOf<String>()
    // 1) Try language-COUNTRY variant (e.g. es_ES). Only if country is non-empty.
    if (lang.isNotEmpty() && lang != "en" && country.isNotEmpty()) {
      variantCandidates.add(insertLocaleInPath(normalizedPath, "${lang}_${country}"))
    }
    // 2) Fall back to language-only variant (e.g. es).
    if (lang.isNotEmpty() && lang != "en") {
      variantCandidates.add(insertLocaleInPath(normalizedPath, lang))
    }
    // Return the first variant that exists.
    for (candidate in variantCandidates) {
      if (existsAt(candidate)) return candidate
    }

    // No localized variant found, return original
    return normalizedPath
  }

  /**
   * Inserts a locale directory before the file name. Examples: "models/hero.glb" + "es" ->
   * "models/es/hero.glb", "models/hero.glb" + "es_ES" -> "models/es_ES/hero.glb", "hero.glb" +
   * "fr" -> "fr/hero.glb".
   */
  internal fun insertLocaleInPath(path: String, locale: String): String {
    // "a/b/c.glb" splits at index 3 into "a/b/" and "c.glb".
    val lastSlash = path.lastIndexOf('/')
    if (lastSlash >= 0) {
      // Has directory — put the locale dir right after the last slash.
      val dir = path.substring(0, lastSlash + 1)
      val filename = path.substring(lastSlash + 1)
      return "${dir}$locale/${filename}"
    }
    return "$locale/$path"
  }

  /**
   * Normalizes an asset path for lookup. Strips leading "/" if present, since callers may pass
   * paths with or without it.
   */
  private fun normalizeAssetPath(path: String): String {
    return if (path.startsWith("/")) path.substring(1) else path
  }

  /** Checks if an asset exists at the given URI, caching the result. */
  private fun assetExistsAtUri(uri: Uri): Boolean {
    // With no context, returns false without caching it.
    val ctx = context ?: return false
    // A failed check counts as missing and stays cached until the cache is cleared.
    return existenceCache.computeIfAbsent(uri.toString()) { _ ->
      try {
        PakManager.exists(ctx, uri)
      } catch (_: Exception) {
        false
      }
    }
  }
}
