package com.meta.spatial.uiset.dropdown.foundation

/**
 * A dropdown pill has two different look and feel variants: Icon and Standard, each of which is
 * either filled or borderless.
 */
sealed class DropdownPillVariant {
    /**
     * When the [SpatialDropdown] only has icons and no text for its pill (the default content
     * is the currently selected item's icon).
     */
    sealed class Icon : DropdownPillVariant() {
        /**
         * When the [SpatialDropdown] only has icons and no text for its pill (the default content
         * is the currently selected item's icon), and the [DropdownButtonBorderStyle.Filled].
         */
        data object Filled : Icon() {
            /**
             * Icon.Filled and Standard.Filled both print "Filled", so compare the objects, not
             * their strings, to tell them apart.
             */
            override fun toString(): String = "Filled"
        }

        /**
         * When the [SpatialDropdown] only has icons and no text for its pill (the default content
         * is the currently selected item's icon), and the [DropdownButtonBorderStyle.Borderless].
         */
        data object Borderless : Icon() {
            /**
             * Icon.Borderless and Standard.Borderless both print "Borderless", so the string alone
             * does not show the variant family.
             */
            override fun toString(): String = "Borderless"
        }
    }

    /**
     * When the [SpatialDropdown] only uses text and has no icon for its pill (the default content
     * is the currently selected item's text).
     */
    sealed class Standard : DropdownPillVariant() {
        /**
         * When the [SpatialDropdown] only uses text and has no icon for its pill (the default
         * content is the currently selected item's text), and the
         * [DropdownButtonBorderStyle.Filled].
         */
        data object Filled : Standard() {
            /**
             * This prints the same text as Icon.Filled, so logs need the enclosing type to tell
             * them apart.
             */
            override fun toString(): String = "Filled"
        }

        /**
         * When the [SpatialDropdown] only uses text and has no icon for its pill (the default
         * content is the currently selected item's text), and the
         * [DropdownButtonBorderStyle.Borderless].
         */
        data object Borderless : Standard() {
            /**
             * This prints the same text as Icon.Borderless, so logs need the enclosing type to
             * tell them apart.
             */
            override fun toString(): String = "Borderless"
        }
    }
}
