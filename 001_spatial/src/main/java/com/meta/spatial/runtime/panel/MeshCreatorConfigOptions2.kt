package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneTexture

/**
 * The mesh creator configuration for the panel.
 *
 * @param sceneMeshCreator The function to create a mesh for the panel
 */
@SpatialSDKExperimentalAPI
data class MeshCreatorConfigOptions2(
    var sceneMeshCreator: ((config: PanelConfigOptions2, texture: SceneTexture) -> SceneMesh)? =
        null,
) : PanelConfigOptions2.Node()
