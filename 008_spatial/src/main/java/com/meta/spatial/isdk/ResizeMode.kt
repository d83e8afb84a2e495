package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

/**
 * [ResizeMode] defines the interaction model and selection behavior for UI resizing within ISDK.
 *
 * This enum allows users to choose between different levels of interaction fidelity supported by
 * the controller, or to disable resize functionality entirely.
 */
@DoNotStrip
public enum class ResizeMode {

    /**
     * <b>[Simple] Mode:</b>
     * * Ideal for **Controller** interactions and bounds-scaling.
     * * **Behavior:** User moves into the "snap zone", presses a single button, and scales.
     * * **Corner Handling:** The specific corner is **locked immediately upon selection** to
     * prevent handle popping or exploding while holding down the select button.
     * * **Released State:** Select button release unlocks corner (exit resizing state), requiring
     * a fresh selection to resize again.
     * * **Simple Interaction:** Acts much like a camera "zoom" controller:
     * - Hold down to scale up. A smoothed scaling animation takes a second to completely scale up
     * - Release to stop scaling up.
     * - Repeat.
     */
    Simple,

    /**
     * <b>[Relayout] Mode:</b>
     * * Intended for use with **Hand Tracking** tied to a Relayout Panel .
     * * Requires specific manual interaction (e.g. Pinch to Resize) and will have constraints
     * based on the panel
     */
    Relayout,

    /**
     * <b>[None] Mode:</b>
     * * Disables all resize logic in the CorePanelResizeHandle.
     * * The handle will render as inactive and anchor to origin.
     */
    None,
}
