package com.meta.spatial.core

/** Exception thrown when a component cannot be retrieved from an entity */
@DoNotStrip
public class GetComponentException(
    message: String,
    public val attributeId: Int? = null,
    public val entityId: Long? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {
  /**
   * attributeId and entityId are not included here. Only the message and the cause's message
   * appear.
   */
  override fun toString(): String {
    val details = buildString {
      append("GetComponentException: $message")
      cause?.let { append("\n  Caused by: ${it.message}") }
    }
    return details
  }
}
