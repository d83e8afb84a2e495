/*
 * Converts UUIDs to and from 32-character hex strings without hyphens, and puts the 8-4-4-4-12
 * hyphen groups back before parsing.
 */
package com.meta.spatial.mruk

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object UUIDSerializer : KSerializer<UUID> {
  override fun serialize(encoder: Encoder, value: UUID) {
    encoder.encodeString(value.toString().replace("-", ""))
  }

  override fun deserialize(decoder: Decoder): UUID {
    // The regex matches only strings of exactly 32 characters, so an already hyphenated
    // 36-character string passes through unchanged and still parses.
    return UUID.fromString(
        decoder
            .decodeString()
            .replace(Regex("^(.{8})(.{4})(.{4})(.{4})(.{12})$"), "$1-$2-$3-$4-$5"),
    )
  }

  override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
}
