/*
 * Passes its attribute id unchanged to SortCriterion and adds nothing.
 */
package com.meta.spatial.core

class TimeSortCriterion(attrId: Int) : SortCriterion(attrId)
