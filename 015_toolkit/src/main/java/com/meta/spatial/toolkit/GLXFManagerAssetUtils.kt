package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject

internal object GLXFManagerAssetUtils {

  /**
   * Parse the given JSON Array "assets" and return them as a list of GLXFAsset. This function
   * expects the JSONArray jsonAssets to be similar to:
   * [{"name": "editor", "uri": "???.gltf"},{"name": "nuzzle", "uri": "???.gltf"}]
   *
   * @param jsonAssets JSONArray of assets in the form of JSONObject's corresponding to the glXF
   *   Assets
   * @param currentUri Current location where the glXF file is located, used to convert relative
   *   paths to absolute paths
   */
  fun parseAssets(jsonAssets: JSONArray, currentUri: Uri): MutableList<GLXFAsset> {
    val assets = mutableListOf<GLXFAsset>()
    // iterate through all glxf "assets"
    for (i in 0 until jsonAssets.length()) {
      val jsonObj: JSONObject = jsonAssets.getJSONObject(i)
      // The array position is stored as the asset's index.
      assets.add(createGLXFAssetFromJSONObject(jsonObj, i, currentUri))
    }
    return assets
  }

  /**
   * Given a GLXF asset in GLXFManager's scope return an equivalent ECS Component.
   *
   * @param asset Asset of glXF to convert to glTF/GLXF component to be used with the SpatialSDK
   *   ECS
   */
  fun getComponentFromGLXFAsset(asset: GLXFAsset): ComponentBase {
    val uriString = asset.uri.toString()
    if (!GLXFManager.isSupportedGLXFExtension(uriString)) {
      return Mesh(asset.uri)
    } else {
      return GLXF(asset.uri)
    }
  }

  /**
   * Find changes between two given GLXFAsset lists and return them as a set of indices for the
   * updated assets
   *
   * @param oldAssets Old list of GLXFAssets
   * @param newAssets New list of GLXFAssets
   */
  fun getChangedAssetsSet(
      oldAssets: List<GLXFAsset>,
      newAssets: List<GLXFAsset>,
  ): Set<Int> {
    val changedAssets = mutableSetOf<Int>()
    for ((i, newAsset) in newAssets.withIndex()) {
      // Indices past the old list count as changed; assets only in the old list are never
      // reported.
      if (i >= oldAssets.size) {
        changedAssets.add(i)
        continue
      }
      if (oldAssets.get(i) != newAsset) {
        changedAssets.add(i)
      }
    }
    return changedAssets
  }

  /**
   * Throws an exception if the index of an asset does not exist in the asset list
   *
   * @param assetIndex The index of an asset in the asset list specified in the glXF
   * @param assetListSize The size of the asset-list specified in the glXF
   */
  fun verifyAssetProperty(assetIndex: Int?, assetListSize: Int) {
    // A null index is accepted as "no asset referenced".
    if (assetIndex != null && (assetIndex < 0 || assetIndex >= assetListSize)) {
      throw IllegalArgumentException(
          "Asset index $assetIndex is out of bounds for asset list size: $assetListSize"
      )
    }
  }

  private fun createGLXFAssetFromJSONObject(
      jsonObj: JSONObject,
      index: Int,
      currentUri: Uri,
  ): GLXFAsset {
    val name = jsonObj.optString("name", null)
    // getString throws JSONException if "uri" is missing, while "name" and "scene" stay null when
    // absent.
    var uri = getAbsPathFromRelPath(currentUri, jsonObj.getString("uri"))
    var scene = jsonObj.optString("scene", null)
    val assetNodes = getAssetNodesAsStringList(jsonObj)
    val transform = getGLXFTransformType(jsonObj)

    val glxfAsset = GLXFAsset(uri, index, name, scene, assetNodes, transform)
    checkGLXFAssetIsValid(glxfAsset)
    return glxfAsset
  }

  /**
   * Returns null when "nodes" is absent but an empty list when it is present and empty; the
   * validity check treats these differently.
   */
  private fun getAssetNodesAsStringList(jsonObj: JSONObject): List<String>? {
    val assetNodesJSONArray = jsonObj.optJSONArray("nodes")
    var assetNodes: List<String>? = null
    if (assetNodesJSONArray != null) {
      assetNodes = mutableListOf()
      for (i in 0 until assetNodesJSONArray.length()) {
        assetNodes.add(assetNodesJSONArray.getString(i))
      }
    }
    return assetNodes
  }

  private fun getGLXFTransformType(jsonObj: JSONObject): GLTFTransformType {
    val isGLXFAssetWithNodes = jsonObj.has("nodes")
    // The default is GLOBAL only when the key "nodes" is present, otherwise UNDEFINED.
    val defaultVal = if (isGLXFAssetWithNodes) "GLOBAL" else "UNDEFINED"

    val transformStr = jsonObj.optString("transform", defaultVal)
    // uppercase() makes the match case-insensitive; valueOf throws IllegalArgumentException for
    // any other name.
    return GLTFTransformType.valueOf(transformStr.uppercase())
  }

  private fun checkGLXFAssetIsValid(asset: GLXFAsset) {
    if (asset.scene != null && asset.assetNodes != null) {
      throw IllegalArgumentException(
          "An asset in the \"assets\" list of a glXF cannot have both \"scene\" and \"nodes\" properties defined"
      )
    }
    if (asset.transform != GLTFTransformType.UNDEFINED && asset.assetNodes == null) {
      throw IllegalArgumentException(
          "A \"transform\" property value can only be defined in an asset that has a \"nodes\" property defined"
      )
    }
  }

  private fun getAbsPathFromRelPath(baseUri: Uri, relPath: String): Uri {
    val scheme = baseUri.scheme?.let { "$it://" } ?: ""

    // Paths starting with '/' skip resolution and only get the base scheme prepended.
    if (relPath.startsWith("/")) {
      return Uri.parse(scheme + relPath)
    }

    // mesh:// URIs are used as-is
    if (relPath.startsWith("mesh://")) {
      return Uri.parse(relPath)
    }

    val basePath = if (scheme == "apk://") scheme + '/' else scheme

    var currentPath = baseUri.path?.substringBeforeLast("/", "").orEmpty()
    // A base with no '/' in its path (or no path) has no directory, so relPath is joined to the
    // scheme alone.
    if (!currentPath.isNotEmpty()) {
      return Uri.parse(basePath + relPath)
    }

    // normalize() folds "." and ".." segments; the leading '/' is stripped below because basePath
    // already supplies it for "apk".
    val normalizedPath = Paths.get(currentPath).resolve(Paths.get(relPath)).normalize().toString()
    if (normalizedPath.startsWith("/")) {
      return Uri.parse(basePath + normalizedPath.substring(1))
    } else {
      return Uri.parse(basePath + normalizedPath)
    }
  }
}
