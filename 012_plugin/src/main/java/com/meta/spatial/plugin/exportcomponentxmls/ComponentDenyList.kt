package com.meta.spatial.plugin.exportcomponentxmls

/**
 * (library name part, XML file name) pairs that are not exported from a library. None so far.
 */
internal val COMPONENT_DENY_LIST: List<Pair<String, String>> = emptyList()
