/*
 * Turns one panel entity and the future of its scene object into a JSON record and appends it to
 * the shared panels list. Name, registration id, position and rotation are added only when the
 * matching component exists. Display size is added only when the scene object has already
 * resolved, so the call never waits on the future.
 */
package com.meta.spatial.debugtools

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Named
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Transform
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

internal class PanelInfoCollector(
    private val panels: MutableList<JSONObject>,
    private val feature: AIDebugToolsFeature
) : (Entity, CompletableFuture<PanelSceneObject?>) -> Unit {
    override fun invoke(entity: Entity, panelFuture: CompletableFuture<PanelSceneObject?>) {
        val info = JSONObject()
        info.put("entity_id", entity.id)
        
        // Get panel metadata
        val namedComponent =
            entity.tryGetComponent<Named>()
        if (namedComponent != null) {
            info.put("name", namedComponent.name)
        }

        val panelComponent =
            entity.tryGetComponent<Panel>()
        if (panelComponent != null) {
            info.put("panel_registration_id", panelComponent.panelRegistrationId)
        }

        // Get transform
        val transformComponent =
            entity.tryGetComponent<Transform>()
        if (transformComponent != null) {
            // with(feature) brings the feature into scope so that its member toJson extensions can
            // be called.
            with(feature) { info.put("position", transformComponent.transform.t.toJson()) }
            with(feature) { info.put("rotation", transformComponent.transform.q.toJson()) }
        }
        
        // Check if panel scene object is already loaded
        val panelSceneObject = panelFuture.getNow(null)
        if (panelSceneObject != null) {
            info.put("has_display", panelSceneObject.display() != null)
            val display = panelSceneObject.display()
            if (display != null) {
                info.put("width_px", display.widthInPx)
                info.put("height_px", display.heightInPx)
            }
        }
        
        panels.add(info)
    }
}
