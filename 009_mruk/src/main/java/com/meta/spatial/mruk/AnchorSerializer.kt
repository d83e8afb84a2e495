/*
 * Converts an Anchor to and from a single JSON string holding only its UUID, written as 32 hex
 * digits with no dashes. Deserializing restores the dashes, parses the UUID and wraps it in a new
 * Anchor.
 */
package com.meta.spatial.mruk

import com.meta.spatial.runtime.Anchor
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AnchorSerializer : KSerializer<Anchor> {
  override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("Anchor", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Anchor) {
    // UUID.toString gives the 36-character dashed form; removing the four dashes leaves 32
    // characters.
    encoder.encodeString(value.uuid.toString().replace("-", ""))
  }

  override fun deserialize(decoder: Decoder): Anchor {
    val uuidString = decoder.decodeString()
    // Re-insert the dashes of the standard 8-4-4-4-12 UUID layout
    val dashedUUID =
        uuidString.replace(Regex("^(.{8})(.{4})(.{4})(.{4})(.{12})$"), "$1-$2-$3-$4-$5")
    // The regex only matches exactly 32 characters. An already-dashed 36-character string
    // therefore passes through unchanged and still parses. Any other malformed input makes
    // UUID.fromString throw IllegalArgumentException.
    val uuid = UUID.fromString(dashedUUID)
    // Only the UUID comes from the string; the other constructor argument is always 0.
    return Anchor(0, uuid)
  }
}
