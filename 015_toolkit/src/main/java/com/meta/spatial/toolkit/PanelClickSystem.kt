/*
 * Turns a PanelClickState component into a synthetic click that is sent to every panel. Each
 * execute reads the click state from the last entity that has PanelClickState. On PRESS_DOWN it
 * sends each panel's scene object a hit with buttonA held, using PanelCreationSystem.forEachPanel,
 * and rewrites the component to RELEASE. The next execute then sends the same hit with no buttons
 * held and destroys the click entity. The hit's fields come from the constants in
 * PanelClickSystemKt.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo

class PanelClickSystem() : SystemBase() {

  val clickState: ClickState = ClickState.NONE

  override fun execute() {
    var clickState: ClickState = ClickState.NONE
    var currEntity = Entity.nullEntity()

    // If several entities carry PanelClickState, only the last one in query order is acted on.
    for (entity in Query.where { has(PanelClickState.id) }.eval()) {
      clickState = entity.getComponent<PanelClickState>().clickState
      currEntity = entity
    }

    // NONE is also what remains when no entity matches, so the system does nothing on those
    // frames.
    if (clickState == ClickState.NONE) {
      return
    }

    if (clickState == ClickState.PRESS_DOWN) {
      val panelCreationSystem =
          systemManager.findSystem<PanelCreationSystem>() as PanelCreationSystem
      // getNow(null) gives null for a scene object that is not yet complete, so those panels get
      // no input this frame.
      panelCreationSystem.forEachPanel { entity, futureScene ->
        futureScene.getNow(null)?.onInput(
            HitInfo(entity, 0L, nodeId, meshElementId, distance, point, Vector3(1f,0f,0f), textureCoordinate),
            Entity(srcId),
            changed,
            ButtonBits.buttonA,
            downTime)
      }

      // send release on next call
      clickState = ClickState.RELEASE

      // Storing RELEASE makes the next execute take the else branch.
      currEntity.setComponent(PanelClickState(clickState))
    } else {
      val panelCreationSystem =
          systemManager.findSystem<PanelCreationSystem>() as PanelCreationSystem
      // Same hit as the press, but with button bits 0, so no button is reported as held.
      panelCreationSystem.forEachPanel { entity, futureScene ->
        futureScene.getNow(null)?.onInput(
            HitInfo(entity, 0L, nodeId, meshElementId, distance, point, Vector3(1f,0f,0f), textureCoordinate),
            Entity(srcId),
            changed,
            0,
            downTime)
      }
      clickState = ClickState.NONE

      // the click entity is only needed for one press/release cycle
      currEntity.destroy()
    }
  }

  /**
   * execute looks up PanelCreationSystem and casts it without a null check, so it is declared as a
   * dependency.
   */
  override fun getDependencies(): SystemDependencies? {
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)))
  }
}
