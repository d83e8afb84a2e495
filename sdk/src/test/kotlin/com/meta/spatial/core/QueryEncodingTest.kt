/*
 * Checks the arrays that a built Query hands over and that nodes left out of the single tree are
 * refused. The where tree goes to fullList. Filter nodes go to filterList, and their literal
 * values go to typed side lists. Sort keys and paging go to sortList.
 */
package com.meta.spatial.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class QueryEncodingTest {
  @Test
  fun whereFilterAndSortEncodeTheNativeQuery() {
    val q =
        Query.where { (has(10) or has(11)) and changed(12) }
            .filter { not(by(IntAttributeData(20)) greaterThan 5) and by(StringAttributeData(21)).contains("door") }
            .sort {
              with { by(FloatAttributeData(22)).desc() }
              take(1, 4)
            }
            .build()
    // AND puts the lower node type (CHANGED) on the left.
    assertArrayEquals(intArrayOf(-4, 2, -1, 1, 12, -3, 2, -2, 1, 10, -2, 1, 11), q.fullList)
    assertArrayEquals(intArrayOf(-4, 2, -2, 1, 1, 20, 0, 1, 0, 4, 21, 0, 6, 0), q.filterList)
    assertArrayEquals(intArrayOf(5), q.filterIntList)
    // The literals 5 and "door" do not sit in filterList; each goes to the side list of its own
    // type.
    assertArrayEquals(arrayOf("door"), q.filterStringList)
    assertArrayEquals(intArrayOf(1, 4, 1, AttributePrimitive.FLOAT.ordinal, 22, 0, 1), q.sortList)
  }

  @Test
  @Suppress("DEPRECATION")
  fun deprecatedWithAsksForComponentsAsHasDoes() {
    val q = Query.where { has(10) }.with(11).with(arrayOf(12, 13)).build()
    // Each with() adds its own node ahead of the earlier ones. The newest node, holding 12 and 13,
    // comes first, and the has(10) from where comes last.
    assertArrayEquals(intArrayOf(-2, 2, 12, 13, -2, 1, 11, -2, 1, 10), q.fullList)
  }

  @Test
  fun nodesLeftOutOfTheTreeAreRejected() {
    assertThrows(IllegalArgumentException::class.java) { Query.where { has(1); has(2) } }
    assertThrows(IllegalArgumentException::class.java) {
      Query.where { has(1) }.filter { by(IntAttributeData(1)) isEqualTo 1; by(IntAttributeData(2)) isEqualTo 2 }.build()
    }
  }
}
