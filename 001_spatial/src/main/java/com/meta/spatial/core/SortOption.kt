/*
 * SortCriterion stores the ordinal, so constant order must stay fixed.
 */
package com.meta.spatial.core

public enum class SortOption() {
  ASC,
  DESC,
  ASC_CASE_INSENSITIVE,
  DESC_CASE_INSENSITIVE;
}
