package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/**
 * Visibility states for creator-specific entity visibility.
 */
@DoNotStrip
enum class CreatorVisibilityState {
    /** Entity is only visible to the creator */
  CREATOR_ONLY_VISIBLE,
    /** Entity is only invisible to the creator */
  CREATOR_ONLY_INVISIBLE,
}
