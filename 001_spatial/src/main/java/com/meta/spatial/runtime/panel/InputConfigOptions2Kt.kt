/*
 * Extension functions that read and set a panel's input settings. The setter merges: it fetches
 * any existing input node through the getter, fills each omitted argument from it, and appends the
 * result via then.
 */
@file:JvmName("InputConfigOptions2Kt")

package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.input(
    clickButtons: Int? = null,
    grabButtons: Int? = null,
    scrollXLeftButtons: Int? = null,
    scrollXRightButtons: Int? = null,
    scrollYDownButtons: Int? = null,
    scrollYUpButtons: Int? = null,
    scrollXSpeed: Float? = null,
    scrollYSpeed: Float? = null,
): PanelConfigOptions2 {
  // When no input node exists yet, the omitted fields fall back to the defaults of a new node. For
  // example, input(scrollYSpeed = 2f) after a click mask was set keeps that mask and changes only
  // the speed.
  val node = input() ?: InputConfigOptions2()
  return then(
      InputConfigOptions2Element(
          clickButtons ?: node.clickButtons,
          grabButtons ?: node.grabButtons,
          scrollXLeftButtons ?: node.scrollXLeftButtons,
          scrollXRightButtons ?: node.scrollXRightButtons,
          scrollYDownButtons ?: node.scrollYDownButtons,
          scrollYUpButtons ?: node.scrollYUpButtons,
          scrollXSpeed ?: node.scrollXSpeed,
          scrollYSpeed ?: node.scrollYSpeed))
}

/**
 * Every field of node is non-null, so all eight settings are replaced and none are merged from the
 * existing node.
 */
@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.input(node: InputConfigOptions2): PanelConfigOptions2 =
    input(
        node.clickButtons,
        node.grabButtons,
        node.scrollXLeftButtons,
        node.scrollXRightButtons,
        node.scrollYDownButtons,
        node.scrollYUpButtons,
        node.scrollXSpeed,
        node.scrollYSpeed,
    )

@SpatialSDKExperimentalAPI
fun PanelConfigOptions2.input(): InputConfigOptions2? = get(InputConfigOptions2::class.java)
