/*
 * Wraps an optional mesh-building function as a panel config element: create builds a
 * MeshCreatorConfigOptions2 holding it, and update copies it onto an existing node.
 */
package com.meta.spatial.runtime.panel

import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneTexture

@SpatialSDKExperimentalAPI
data class MeshCreatorConfigOptions2Element(
    public val sceneMeshCreator: ((PanelConfigOptions2, SceneTexture) -> SceneMesh)? = null
) : PanelConfigOptions2Element<MeshCreatorConfigOptions2>() {
    override fun create(): MeshCreatorConfigOptions2 = MeshCreatorConfigOptions2(sceneMeshCreator)

    override fun update(node: MeshCreatorConfigOptions2) {
        // A null creator is copied as well, clearing whatever the node held.
        node.sceneMeshCreator = sceneMeshCreator
    }
}
