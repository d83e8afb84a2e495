/*
 * Turns URI query parameters into an extruded 3D text mesh. It reads the text, size, depth, font
 * and quality settings, then places each character's contours along a line using Paint advance
 * widths. It extrudes those contours and wraps the geometry in a SceneMesh with the entity's
 * Material. Glyph contours are reused across calls through a concurrent cache. Empty text yields a
 * single degenerate triangle instead.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object Text3DMeshCreator {
  // Internal font size in pixels for contour extraction (higher = more precision).
  private const val INTERNAL_FONT_SIZE_PX = 512f

  // Maximum cached glyph entries before eviction; prevents unbounded growth from
  // dynamically changing text (each unique char at different sizes creates entries).
  private const val MAX_CACHE_SIZE = 512

  private data class GlyphCacheKey(
      val char: Char,
      val fontFamily: String,
      val fontSizeMeters: Float,
      val curveSegments: Int,
  )

  private val glyphCache = ConcurrentHashMap<GlyphCacheKey, List<ContourGroup>>()

  suspend fun createText3DMesh(entity: Entity, uri: Uri, ctx: Context): SceneMesh {
    // 1. Parse URI parameters
    val text = uri.getQueryParameter("text") ?: ""
    val fontSize = uri.getQueryParameter("fontSize")?.toFloatOrNull() ?: 0.1f
    val depth = uri.getQueryParameter("depth")?.toFloatOrNull() ?: 0.02f
    val fontFamily = uri.getQueryParameter("fontFamily") ?: "sans-serif"
    val letterSpacing = uri.getQueryParameter("letterSpacing")?.toFloatOrNull() ?: 0f
    /**
     * Clamping to at least 1 keeps the arc-length divisor positive; the default of 4 gives 512 /
     * 64 = 8 internal pixels per sampled segment.
     */
    val curveSegments = (uri.getQueryParameter("curveSegments")?.toIntOrNull() ?: 4).coerceAtLeast(1)

    if (text.isEmpty()) {
      return createEmptyMesh(entity, ctx)
    }

    // 2. Set up Paint
    val paint =
        Paint().apply {
          typeface = Typeface.create(fontFamily, Typeface.NORMAL)
          textSize = INTERNAL_FONT_SIZE_PX
          isAntiAlias = true
          if (letterSpacing != 0f && fontSize > 0f) {
            // Paint's letterSpacing is in ems, so the spacing in meters is divided by the font
            // size, e.g. 0.01 at size 0.1 gives 0.1 em; this is skipped at zero size to avoid
            // dividing by zero.
            this@apply.letterSpacing = letterSpacing / fontSize
          }
        }

    /**
     * Converts internal pixels to meters, e.g. 0.1 / 512 ≈ 0.000195 m per pixel at the default
     * size.
     */
    val scaleFactor = fontSize / INTERNAL_FONT_SIZE_PX

    // 3. Quality mapping: higher curveSegments = finer contour sampling.
    val maxArcLength = INTERNAL_FONT_SIZE_PX / (curveSegments * 16f)

    // 4. Build per-character contour groups with cumulative advance offsets.
    val advances = FloatArray(text.length)
    paint.getTextWidths(text, advances)

    val allGroups = mutableListOf<ContourGroup>()
    var x = 0f

    for (i in text.indices) {
      val ch = text[i]

      // Glyph contours are cached per character, font family, size and curve quality.
      val key = GlyphCacheKey(ch, fontFamily, fontSize, curveSegments)
      // The extracted contours are already scaled to meters, which is why fontSize must be part of
      // the key.
      val glyphGroups =
          glyphCache.computeIfAbsent(key) {
            TextOutlineExtractor.extractSingleGlyphContours(paint, ch, maxArcLength, scaleFactor)
          }

      if (glyphGroups.isNotEmpty()) {
        // The running advance is in pixels, so it is scaled here; after 300 px at the default size
        // the glyph starts at about 0.0586 m.
        val offsetX = x * scaleFactor
        allGroups.addAll(TextOutlineExtractor.offsetContourGroups(glyphGroups, offsetX))
      }

      // The advance is added even when a glyph has no contours, such as a space, so later
      // characters still move right.
      x += advances[i]
    }

    // Prevent unbounded cache growth; eviction is best-effort (race-tolerant).
    if (glyphCache.size > MAX_CACHE_SIZE) {
      // The whole cache is cleared rather than trimmed, and later calls re-extract glyphs on
      // demand.
      glyphCache.clear()
    }

    // 5. Extrude contours into 3D geometry
    val geom = TextExtruder.extrude(allGroups, depth)

    // 6. Create SceneMesh with Material
    return withContext(Dispatchers.Main) {
      val cm = requireNotNull(EntityContext.getComponentManager())
      val componentType = cm.typeID(Material::class)
      val pool = entity.dataModel.getOrCreatePool(Material::class)
      // A component pooled for this entity is read into, falling back to a default Material when
      // the entity has none.
      val material =
          (entity.tryReadIntoComponent(pool.borrow(entity.id), componentType) as Material?)
              ?: Material()
      val sceneMaterial: SceneMaterial = material.generateSceneMaterial(entity, ctx)
      material.recycle()

      // A single part spans every index from 0 and uses the one material.
      SceneMesh.meshWithMaterials(
          geom.positions,
          geom.normals,
          geom.uvs,
          geom.colors,
          geom.indices,
          intArrayOf(0, geom.indices.size),
          arrayOf(sceneMaterial),
          true,
      )
    }
  }

  private suspend fun createEmptyMesh(entity: Entity, ctx: Context): SceneMesh {
    return withContext(Dispatchers.Main) {
      val cm = requireNotNull(EntityContext.getComponentManager())
      val componentType = cm.typeID(Material::class)
      val pool = entity.dataModel.getOrCreatePool(Material::class)
      val material =
          (entity.tryReadIntoComponent(pool.borrow(entity.id), componentType) as Material?)
              ?: Material()
      val sceneMaterial = material.generateSceneMaterial(entity, ctx)
      material.recycle()

      // Three coincident vertices at the origin make a zero-area triangle, giving a valid but
      // invisible mesh.
      SceneMesh.meshWithMaterials(
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f) /* positions */,
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f) /* normals */,
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f) /* uvs */,
          intArrayOf(-1, -1, -1) /* colors */,
          intArrayOf(0, 1, 2) /* indices */,
          intArrayOf(0, 3) /* partInstances */,
          arrayOf(sceneMaterial),
          false,
      )
    }
  }
}
