/*
 * Payload kinds for a QR code marker, including an invalid case.
 */
package com.meta.spatial.mruk

public enum class MarkerPayloadType {
  InvalidQrCode,
  StringQrCode,
  BinaryQrCode,
}
