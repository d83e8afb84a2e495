package com.meta.spatial.plugin.schematizedcomponents

/** The part of the editor's scenes/config.json the plugin reads: component XML paths, relative to scenes/. */
data class ConfigJson(val customComponentXmlsPath: List<String>? = null)
