package com.meta.spatial.uiset.dialog.foundation

/** Variant of a spatial dialog. */
enum class SpatialDialogVariant {
  /**
   * Declaration order fixes each entry's ordinal, so reordering changes them.
   */
  Basic,
  Icon,
  ChoiceList,
  Info,
}
