/*
 * Holds the flag settings read by loadConfigFromFile; hsr_flags is appended only when --hsr is
 * passed.
 */
package com.meta.spatial.plugin.shadercompilation

data class ShaderConfig(
    val hsr_flags: List<String> = emptyList(),
    val flag_map: Map<String, String>,
    val vertex_flags: List<List<String>>,
    val fragment_flags: List<List<String>>,
)
