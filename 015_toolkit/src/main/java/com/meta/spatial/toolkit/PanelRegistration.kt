package com.meta.spatial.toolkit

import android.content.Context
import android.content.Intent
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import kotlin.collections.ArrayDeque

/**
 * Class used to register a panel
 *
 * You can use a custom view to populate the panel
 *
 * ```
 * PanelRegistration(R.id.panel) {
 *     // Setting the view
 *     view {
 *         LayoutInflater.from(this.applicationContext)
 *             .inflate(R.layout.tip_panel, null).apply {
 *                 findViewById<Button>(R.id.close_button)?.setOnClickListener {
 *                     systemManager.enableSystem<DebugReticleSystem>()
 *                     systemManager.enableSystem<DebugReticleInputSystem>()
 *                     systemManager.disableSystem<DebugUISystem>()
 *                 }
 *             }
 *     }
 * }
 * ```
 *
 * You can use Activity to define your panel
 *
 * ```
 * PanelRegistration(R.id.panel) {
 *     // Setting the activity class
 *     activityClass = PanelActivity::class.java
 * }
 * ```
 *
 * If your activity needs anything dynamic you can use an Intent
 *
 * ```
 * PanelRegistration(R.id.panel) {
 *     // Setting the activity intent
 *     panelIntent =
 *         Intent(this@ToolkitActivity, PanelActivity::class.java).apply {
 *             putExtra("panelType", "predefined")
 *         }
 * }
 * ```
 *
 * You can pass options to the config of the panel
 *
 * ```
 * PanelRegistration(R.id.panel) {
 *     // Pass options to update init settings of panel
 *     config {
 *         width = 1f
 *         height = 1f
 *         layoutWidthInPx = 100
 *         layoutHeightInPx = 100
 *     }
 * }
 * ```
 *
 * You can pass in a layout as a resource for the panel
 *
 * ```
 * PanelRegistration(R.layout.tip_panel) {
 *     // Setting which layout to use
 *     layoutResourceId = R.layout.tip_panel
 *     config {
 *         layoutWidthInPx = 300
 *         layoutHeightInPx = 600
 *     }
 * }
 * ```
 *
 * You can stack any of the above, for example you can register and define:
 *  - config()
 *  - panel()
 *  - view()
 */
open class PanelRegistration(
    val registrationId: Int,
    val init: PanelRegistration.(entity: Entity) -> Unit = {}
) {
  // Only a subclass can set this. When set, it replaces the built-in creator, skips init, and
  // counts toward the one-way rule in validate().
  protected var panelCreator: ((Entity) -> PanelSceneObject?)? = null
  // Applied front to back. Overriding blocks go at the back and so win. Non-overriding blocks go
  // at the front, where any later-applied block can overwrite them.
  protected var configModifiers = ArrayDeque<PanelConfigOptions.() -> Unit>()
  protected var panelModifiers = ArrayDeque<PanelSceneObject.() -> Unit>()
  protected var viewCreator: ((applicationContext: Context) -> View?)? = null

  /**
   * Optional custom activity class to use to define the panel
   *
   * If used, this will be used to instantiate the [PanelSceneObject] via the activity constructor.
   */
  var activityClass: Class<*>? = null

  /**
   * Layout resource id to use (passthrough to [PanelSceneObject])
   *
   * If used, this will be used to instantiate the [PanelSceneObject] via the resource id.
   */
  var layoutResourceId: Int? = null

  /**
   * Intent to use to define the panel
   *
   * If used, this will be used to instantiate the [PanelSceneObject] via the panel intent.
   */
  var panelIntent: Intent? = null

  /**
   * Provide additional configuration options for the panel
   *
   * Panel configuration is chained such that the most recently provided modification is applied
   * last.
   *
   * @param overriding Whether these options should override previous modifications. Defaults to
   *   true.
   * @param block Configuration modifications to apply to the panel.
   */
  fun config(overriding: Boolean = true, block: PanelConfigOptions.() -> Unit): PanelRegistration {
    // Example: config { width = 1f } followed by config(false) { width = 2f } ends with width 1f,
    // because the 2f block runs first.
    if (overriding) configModifiers.addLast(block) else configModifiers.addFirst(block)
    return this
  }

  /**
   * Provide a custom modifier for the panel
   *
   * Panel modification is chained such that the most recently provided modification is applied
   * last.
   *
   * @param overriding Whether these modifications should override previous modifications.
   * @param block Modifications to apply to the created panel.
   */
  fun panel(overriding: Boolean = true, block: PanelSceneObject.() -> Unit): PanelRegistration {
    if (overriding) panelModifiers.addLast(block) else panelModifiers.addFirst(block)
    return this
  }

  /** Provide a custom view creator for the panel */
  fun view(block: (applicationContext: Context) -> View?): PanelRegistration {
    viewCreator = block
    return this
  }

  /** Allows you to customize the creator for the panel */
  open fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject? {
    // The custom creator is validated once here, when it is handed out. init is never run on this
    // path.
    if (panelCreator != null) {
      validate()
      return panelCreator!!
    }
    // init runs again for every entity, before validate(). Fields it sets count toward the one-way
    // rule, and each config() or panel() call inside it appends another modifier on every run.
    return { ent ->
      init(this, ent)
      validate()
      // validate() allows at most one source, so this order only picks among set fields. With none
      // set, the else branch falls back to layoutResourceId, then registrationId, as a layout
      // resource.
      when {
        panelIntent != null ->
            PanelSceneObject(scene, spatialContext, panelIntent!!, ent, configOptions())
        viewCreator != null ->
            PanelSceneObject(scene, spatialContext, ent, configOptions(), viewCreator!!)
        activityClass != null ->
            PanelSceneObject(scene, spatialContext, activityClass!!, ent, configOptions())
        else ->
            PanelSceneObject(
                scene, spatialContext, layoutResourceId ?: registrationId, ent, configOptions())
      }
          .also { panel -> panelModifiers.forEach { panel.apply(it) } }
    }
  }

  // The component carries only registrationId, which ties an entity back to this registration.
  fun panelComponent(): Panel = Panel(registrationId)

  /**
   * Iterate over modifications to panel config and apply them to a single [PanelConfigOptions]
   * object. Most recent modifications are applied last.
   */
  protected fun configOptions(): PanelConfigOptions =
      PanelConfigOptions().also { options -> configModifiers.forEach { options.apply(it) } }

  /**
   * Validate that only one way to define the panel has been used.
   *
   * @throws IllegalArgumentException if more than one way to define the panel have been used.
   */
  protected fun validate() {
    // Zero sources is allowed and means the registrationId is used as the layout resource.
    val supportedUses =
        listOf(
                activityClass != null,
                layoutResourceId != null,
                panelIntent != null,
                viewCreator != null,
                panelCreator != null,
            )
            .count { it }
    // Throws IllegalArgumentException when two or more sources are set.
    require(supportedUses <= 1) {
      "Only one of activityClass, layoutResourceId, panelIntent, viewCreator, or panelCreator can be set in PanelRegistration"
    }
  }
}
