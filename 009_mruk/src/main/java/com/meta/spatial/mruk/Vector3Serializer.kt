/*
 * Writes a Vector3 as a three-element float array [x, y, z] through the built-in
 * FloatArraySerializer, so formats see an ordinary float array, and rebuilds the vector by index
 * when reading.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.Vector3
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.FloatArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object Vector3Serializer : KSerializer<Vector3> {
  private val delegateSerializer = FloatArraySerializer()

  override val descriptor = SerialDescriptor("Vector3", delegateSerializer.descriptor)

  override fun serialize(encoder: Encoder, value: Vector3) {
    encoder.encodeSerializableValue(
        delegateSerializer,
        floatArrayOf(value.x, value.y, value.z),
    )
  }

  override fun deserialize(decoder: Decoder): Vector3 {
    val array = decoder.decodeSerializableValue(delegateSerializer)
    // Elements past index 2 are ignored, and shorter arrays throw ArrayIndexOutOfBoundsException.
    return Vector3(array[0], array[1], array[2])
  }
}
