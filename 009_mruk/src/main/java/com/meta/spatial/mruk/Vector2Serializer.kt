/*
 * Writes a Vector2 as a two-element float array [x, y] through the built-in FloatArraySerializer,
 * and rebuilds it by index when reading.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector2
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.FloatArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object Vector2Serializer : KSerializer<Vector2> {
  private val delegateSerializer = FloatArraySerializer()

  override val descriptor = SerialDescriptor("Vector2", delegateSerializer.descriptor)

  override fun serialize(encoder: Encoder, value: Vector2) {
    encoder.encodeSerializableValue(
        delegateSerializer,
        floatArrayOf(value.x, value.y),
    )
  }

  override fun deserialize(decoder: Decoder): Vector2 {
    val array = decoder.decodeSerializableValue(delegateSerializer)
    // Only the first two elements are read, so extra elements are ignored and an array shorter
    // than two throws ArrayIndexOutOfBoundsException.
    return Vector2(array[0], array[1])
  }
}
