/*
 * Passes its attribute id unchanged to SortCriterion and adds nothing.
 */
package com.meta.spatial.core

class EntitySortCriterion(attrId: Int) : SortCriterion(attrId)
