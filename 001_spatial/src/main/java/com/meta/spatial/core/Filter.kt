/*
 * Builds filter predicates as flat int arrays in prefix form: an opcode, then an operand count,
 * then the operand arrays copied one after another. Conditions are five-int leaves, so
 * and(condition(a), condition(b)) gives 12 ints: AND, 2, then a's five ints, then b's.
 */
package com.meta.spatial.core

/** Builds the encoded int arrays used as query filter predicates. */
class Filter {
  companion object {
    fun or(vararg items: IntArray): IntArray {
      // For two 5-int conditions len is 10, and the array is 12 ints with its 2-int header.
      val len = items.sumOf { it.size }
      val arr = IntArray(2 + len)
      arr[0] = FilterOpcode.OR.encoding
      // Holds the number of operands, not their total int length, so a reader must walk each
      // operand's own header to find where it ends.
      arr[1] = items.size

      var cur = 2
      items.forEach { item ->
        System.arraycopy(item, 0, arr, cur, item.size)
        cur += item.size
      }
      return arr
    }

    fun and(vararg items: IntArray): IntArray {
      val len = items.sumOf { it.size }
      val arr = IntArray(2 + len)
      arr[0] = FilterOpcode.AND.encoding
      arr[1] = items.size

      var cur = 2
      items.forEach { item ->
        System.arraycopy(item, 0, arr, cur, item.size)
        cur += item.size
      }
      return arr
    }

    /**
     * The count is always 1 because NOT takes exactly one operand.
     */
    fun not(arr: IntArray): IntArray {
      val newArr = IntArray(2 + arr.size)
      newArr[0] = FilterOpcode.NOT.encoding
      newArr[1] = 1

      var cur = 2
      System.arraycopy(arr, 0, newArr, cur, arr.size)
      return newArr
    }

    fun condition(filterFunctionInfo: FilterFunctionInfo): IntArray {
      // The five fields are laid out in this fixed order.
      return intArrayOf(
          filterFunctionInfo.attrType,
          filterFunctionInfo.attrId,
          filterFunctionInfo.propId,
          filterFunctionInfo.contId,
          filterFunctionInfo.contValueIndex,
      )
    }
  }
}
