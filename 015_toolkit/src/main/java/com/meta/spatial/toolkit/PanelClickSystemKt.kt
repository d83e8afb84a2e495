/*
 * Fixed values that PanelClickSystem puts into every synthetic HitInfo and onInput call, including
 * texture coordinate (0.5, 0.5).
 */
@file:JvmName("PanelClickSystemKt")

package com.meta.spatial.toolkit

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

const val nodeId = 0
const val meshElementId = 0
const val distance = 0f
val point = Vector3(0f, 0f, 0f)
val textureCoordinate = Vector2(0.5f, 0.5f)
const val srcId = 2000L
const val changed = 1
const val downTime = 1000L
