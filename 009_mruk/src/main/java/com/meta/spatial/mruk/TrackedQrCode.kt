/*
 * Defines an entity component that records a tracked QR code: the handle of its anchor, the kind
 * of payload and the payload as text. Each property delegates to an attribute object keyed by a
 * resource id from the companion. The companion describes the same three attributes to the
 * framework through a type-count array, parallel key and type arrays, a metadata map, an
 * enum-class map and a name-to-id lookup. All these tables name the same ids, so adding or
 * renaming a field means updating each of them together.
 */
package com.meta.spatial.mruk

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.LongAttribute
import com.meta.spatial.core.LongAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import java.util.Base64

/**
 * With no arguments every field takes its default, giving handle 0, payload type InvalidQrCode and
 * an empty payload, which is the instance createDefaultInstance builds; an empty byte array in the
 * secondary constructor also yields an empty payload string.
 */
class TrackedQrCode(
    anchorHandle: Long = 0L,
    payloadType: MarkerPayloadType = MarkerPayloadType.InvalidQrCode,
    payload: String = "",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching
  var anchorHandle by LongAttribute("anchorHandle", anchorHandleId, this, anchorHandle)
  /**
   * The enum attribute also receives MarkerPayloadType's class, while the companion registers this
   * field under the INT primitive and maps its id to that class in enumClassesMap_.
   */
  var payloadType by
      EnumAttribute("payloadType", payloadTypeId, this, MarkerPayloadType::class.java, payloadType)
  var payload by StringAttribute("payload", payloadId, this, payload)

  // Stores a binary payload as its Base64 text form
  constructor(
      anchorHandle: Long,
      payloadType: MarkerPayloadType,
      payload: ByteArray,
  ) : this(anchorHandle, payloadType, Base64.getEncoder().encodeToString(payload))

  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion? = Companion

  companion object : ComponentCompanion {
    override val id: Int = R.id.tracked_qr_code_class

    val anchorHandleId = R.id.tracked_qr_code_anchor_handle

    val anchorHandleData = LongAttributeData(anchorHandleId)

    val payloadTypeId = R.id.tracked_qr_code_payload_type

    val payloadTypeData = EnumAttributeData(payloadTypeId)

    val payloadId = R.id.tracked_qr_code_payload

    val payloadData = StringAttributeData(payloadId)

    override fun attributeTypeCountAvailable(): Boolean = true

    /**
     * The entries sum to three, one per attribute listed in attributeKeys_.
     */
    val attributeTypeCounts_ = intArrayOf(1, 1, 0, 1)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override val createDefaultInstance: () -> TrackedQrCode = { TrackedQrCode() }

    /**
     * Ids here line up by position with attributeTypes_, so the first key is the LONG handle, the
     * second the INT-typed enum and the third the STRING payload.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.tracked_qr_code_anchor_handle,
            R.id.tracked_qr_code_payload_type,
            R.id.tracked_qr_code_payload,
        )

    override fun attributeKeys(): IntArray = attributeKeys_

    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.LONG.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
        )

    override fun attributeTypes(): IntArray = attributeTypes_

    val attrMetaData_ =
        mapOf(
            R.id.tracked_qr_code_anchor_handle to
                Pair(RegisteredAttributeType.LONG, "anchorHandle"),
            R.id.tracked_qr_code_payload_type to Pair(RegisteredAttributeType.INT, "payloadType"),
            R.id.tracked_qr_code_payload to Pair(RegisteredAttributeType.STRING, "payload"),
        )

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.tracked_qr_code_payload_type to MarkerPayloadType::class.java)

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val keyStringToKeyIntMap_ =
        mapOf(
            "anchorHandle" to R.id.tracked_qr_code_anchor_handle,
            "payloadType" to R.id.tracked_qr_code_payload_type,
            "payload" to R.id.tracked_qr_code_payload,
        )

    /**
     * An unknown name returns null rather than throwing, because the lookup is a plain map read.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
  }
}
