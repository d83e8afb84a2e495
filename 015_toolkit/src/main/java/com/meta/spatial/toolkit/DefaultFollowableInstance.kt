/*
 * Holds a factory lambda that builds a Followable using every constructor default; the companion
 * uses it as its default instance.
 */
package com.meta.spatial.toolkit

val DefaultFollowableInstance: () -> Followable = { Followable() }
