package com.meta.spatial.runtime

/** Bit flags for the side of the input pointer. */
public object PointerTypeBits {
  /**
   * Distinct bits, so Left or Right (0x03) marks both sides.
   */
  public val Left: Int = 0x01
  public val Right: Int = 0x02
}
