package com.meta.spatial.toolkit

/**
 * These constants are inlined into callers, so changed values need callers recompiled.
 */
const val MESH_PLANE_URI = "mesh://plane"

const val MESH_SPHERE_URI = "mesh://sphere"

const val MESH_BOX_URI = "mesh://box"

const val MESH_ROUNDEDBOX_URI = "mesh://roundedbox"

const val MESH_DOME_URI = "mesh://dome"

const val MESH_AXIS_URI = "mesh://axis"

const val MESH_SKYBOX_URI = "mesh://skybox"

const val MESH_QUAD_URI = "mesh://quad"
