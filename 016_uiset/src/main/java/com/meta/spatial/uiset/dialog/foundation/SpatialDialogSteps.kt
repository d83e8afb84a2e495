package com.meta.spatial.uiset.dialog.foundation

/**
 * Progress metadata for multi-step dialog flows.
 *
 * @property current Current step.
 * @property total Total number of steps.
 */
data class SpatialDialogSteps(val current: Int, val total: Int)
