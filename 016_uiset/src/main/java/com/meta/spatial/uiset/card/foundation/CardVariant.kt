/*
 * A closed set of card styles (primary, secondary and outlined) that is visible only inside this
 * module.
 */
package com.meta.spatial.uiset.card.foundation

internal sealed class CardVariant {
  data object Primary : CardVariant()

  data object Secondary : CardVariant()

  data object Outlined : CardVariant()
}
