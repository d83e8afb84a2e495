/*
 * Two sealed families of singleton button styles, Regular and Circled, let a when over either
 * family be checked as exhaustive.
 */
package com.meta.spatial.uiset.button.foundation

sealed class ButtonVariant {
  sealed class Regular : ButtonVariant() {
    data object Primary : Regular()

    data object Secondary : Regular()

    data object Borderless : Regular()

    data object Destructive : Regular()

    data object Bordered : Regular()
  }

  sealed class Circled : ButtonVariant() {
    data object Primary : Circled()

    data object Secondary : Circled()

    data object Borderless : Circled()

    /**
     * Only Circled has this style; Regular has no counterpart.
     */
    data object BorderlessSecondary : Circled()

    data object Destructive : Circled()

    data object Bordered : Circled()
  }
}
