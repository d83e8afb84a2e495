/*
 * Empty class whose ERROR-level deprecation makes any use a compile error.
 */
package com.meta.spatial.toolkit

@Deprecated(
    "Use com.spatial.core.Color4 instead",
    ReplaceWith("com.spatial.core.Color4"),
    DeprecationLevel.ERROR)
class Color4
