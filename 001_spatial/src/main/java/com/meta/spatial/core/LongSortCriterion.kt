/*
 * Passes its attribute id unchanged to SortCriterion and adds nothing.
 */
package com.meta.spatial.core

class LongSortCriterion(attrId: Int) : SortCriterion(attrId)
