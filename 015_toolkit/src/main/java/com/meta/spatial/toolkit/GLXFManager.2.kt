/*
 * Names the two file extensions, written without a leading dot, that count as GLXF input.
 */
package com.meta.spatial.toolkit

val SUPPORTED_GLXF_EXTENSIONS: Set<String> = setOf("glxf", "gltfx")
