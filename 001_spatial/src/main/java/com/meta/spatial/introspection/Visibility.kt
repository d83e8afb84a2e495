/*
 * Exposure levels for nodes; a Node defaults to Debug when none is given.
 */
package com.meta.spatial.introspection

enum class Visibility {
    Debug,

    ProductionSafe,
}
