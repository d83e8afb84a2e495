/*
 * Declares one file-private animation duration constant for side navigation items.
 */
package com.meta.spatial.uiset.navigation.foundation

/**
 * Milliseconds; equals the 100 ms tween duration that SideNavItemColors hardcodes.
 */
private const val SideNavItemAnimationDuration: Int = 100
