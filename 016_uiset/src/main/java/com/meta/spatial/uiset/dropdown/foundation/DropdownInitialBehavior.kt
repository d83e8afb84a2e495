package com.meta.spatial.uiset.dropdown.foundation

/**
 * Represents how the pill should behave when there is no item selected.
 */
enum class DropdownInitialBehavior {
    /** Present as if there is no item selected */
    ShowIcon,

    /** Present an item from the list based on the [SpatialDropdownState.placeholderIndex] */
    ShowPlaceholder
}
