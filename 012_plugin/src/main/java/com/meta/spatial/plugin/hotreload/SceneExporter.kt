/*
 * Contract for an exporter whose one operation, exportAll, takes no arguments and returns nothing.
 */
package com.meta.spatial.plugin.hotreload

interface SceneExporter {
  fun exportAll()
}
