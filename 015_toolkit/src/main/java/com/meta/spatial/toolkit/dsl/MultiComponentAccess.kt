/*
 * Entity extension functions that read two, three or four components of reified types for one
 * entity and pass them together to a lambda. Each component is read in type-parameter order: the
 * entity's slot is borrowed from the dataModel pool for that class and converted with
 * readIntoComponent. The lambda runs only after every read has succeeded. The with and withUnit
 * forms and the update forms turn a failed read into a RuntimeException whose message names the
 * component and, when one is reported, the failing attribute; the withOrNull forms return null at
 * the first component that cannot be read. The update forms then write every component back with
 * setComponent, in the same order.
 */
package com.meta.spatial.toolkit.dsl

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import kotlin.OverloadResolutionByLambdaReturnType
import kotlin.jvm.JvmName

/**
 * Reads A, then B, for this entity, runs block on them and returns the entity itself so calls can
 * be chained. Unlike update2, it never calls setComponent on the components it hands to block. The
 * annotation lets overload resolution take the lambda's return type into account, and JvmName
 * fixes the name of the generated JVM method.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("withUnit2")
inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.withUnit2(
  block: (A, B) -> Unit
): Entity {
  // A must be read before B is tried. Any failure here throws out of the function before block is
  // called.
  val a =
      try {
        // The pool is looked up in dataModel by A::class, and the entry for this entity's id is
        // handed to readIntoComponent. Because A is reified, the cast to A is checked at runtime,
        // and a mismatch throws ClassCastException, which falls into the generic catch below.
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        // This clause must stay ahead of catch (Exception) because clauses are tried in order and
        // the first match wins. It uses java.name, so the text reads like "Failed to get component
        // com.example.Foo for entity ...".
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        // With no attributeId on the exception, the message is the base text plus the cause's
        // message, or "Unknown error" when that message is null.
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          // Looks up a readable attribute name by reflection. A Kotlin companion object is held in
          // a static field named Companion, so get(null) reads it without needing an instance.
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            // The safe cast gives null when the companion is not a ComponentCompanion. The ?.
            // chain then stays null, as it also does when attributeMetaData has no entry for the
            // id. Otherwise the entry's second element is used as the name.
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          // Worked example: attributeId 3 with a found name "speed" gives 'Attribute: "speed"'; if
          // no name is found, it gives "Attribute ID: 3".
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          // The full message is then the base text, a period, 'Error retrieving attribute:
          // [Attribute: "speed"] from component: [com.example.Foo]', a colon and the cause's
          // message.
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        // The GetComponentException is kept as the cause. A throw from inside this catch block is
        // not caught by the sibling catch (Exception) below, so this detailed message reaches the
        // caller unchanged.
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        // Any other failure is wrapped here with a shorter message, including a failed cast or an
        // exception from the pool lookup or borrow. A::class.java goes through Class.toString,
        // giving "class com.example.Foo" rather than the bare name used in the clause above.
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  // B goes through the same error path as A, but only after A was read. If B fails, A is dropped
  // and block never runs.
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // block runs only when both reads succeeded. Its result is discarded, and exceptions it throws
  // propagate as they are, not wrapped.
  block(a, b)
  return this
}

/**
 * Performs the same reads as withUnit2 but returns whatever block returns, for callers that want a
 * computed value rather than the entity. No setComponent call is made.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("with2")
inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.with2(
  block: (A, B) -> R
): R {
  val a =
      try {
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          // The name lookup only shapes the text of the message; it never decides whether the call
          // throws, since every path in this branch ends at the throw below.
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        // This catches exceptions of any type other than GetComponentException raised while
        // reading A, such as those from the cast or the pool access.
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // The lambda's value is returned as it is, including null when R is a nullable type.
  return block(a, b)
}

/**
 * Three-component form of with2. It reads A, B and C in that order with the same error wrapping
 * and returns the result of block.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("with3")
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R> Entity.with3(
  block: (A, B, C) -> R
): R {
  val a =
      try {
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // C is read last, so an error naming C means A and B were both read without error on this call.
  val c =
      try {
        dataModel.getOrCreatePool(C::class).borrow(this.id).let { stub -> readIntoComponent(stub) as C }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${C::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          // componentClass is C::class here, so the reported component and the companion searched
          // by reflection are C's.
          val componentClass = C::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }
  // All three components are passed in declaration order, matching the order of block's
  // parameters.
  return block(a, b, c)
}

/**
 * Four-component form. Because reads stop at the first failure, the order of the type arguments
 * decides which component is reported when an entity lacks several of them.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("with4")
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, reified D : ComponentBase, R> Entity.with4(
  block: (A, B, C, D) -> R
): R {
  val a =
      try {
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  val c =
      try {
        dataModel.getOrCreatePool(C::class).borrow(this.id).let { stub -> readIntoComponent(stub) as C }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${C::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = C::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }
  // D is fetched last, so an entity missing both B and D gets an error about B only.
  val d =
      try {
        dataModel.getOrCreatePool(D::class).borrow(this.id).let { stub -> readIntoComponent(stub) as D }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${D::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = D::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${D::class.java} for entity $this", e)
      }
  // block receives A, B, C and D as read during this call, and its result becomes the function's
  // result.
  return block(a, b, c, d)
}

/**
 * Non-throwing counterpart of with2: it returns null without running block when either component
 * cannot be read.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("withOrNull2")
inline fun <reified A : ComponentBase, reified B : ComponentBase, R> Entity.withOrNull2(
  block: (A, B) -> R
): R? {
  // The component manager comes from EntityContext with !!, so a missing manager throws
  // NullPointerException rather than giving null. Its typeID for A goes to tryReadIntoComponent
  // together with the borrowed entry. A null result takes the early return, so B is never read.
  val a =
      EntityContext.getComponentManager()!!.typeID(A::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(this.id), typeID) as A?
      } ?: return null
  // No try/catch surrounds these lookups, so an exception from the pool, borrow or
  // tryReadIntoComponent propagates unwrapped; only a null result is turned into a null return.
  val b =
      EntityContext.getComponentManager()!!.typeID(B::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(this.id), typeID) as B?
      } ?: return null
  // block runs only with both components non-null. If R is nullable, a null returned by block
  // looks to the caller the same as a missing component.
  return block(a, b)
}

/**
 * Three-component null-returning form. It returns null at the first of A, B or C that yields null,
 * skipping the later reads.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("withOrNull3")
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, R> Entity.withOrNull3(
  block: (A, B, C) -> R
): R? {
  val a =
      EntityContext.getComponentManager()!!.typeID(A::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(this.id), typeID) as A?
      } ?: return null
  val b =
      EntityContext.getComponentManager()!!.typeID(B::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(this.id), typeID) as B?
      } ?: return null
  // C is read only when A and B were both non-null.
  val c =
      EntityContext.getComponentManager()!!.typeID(C::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(C::class).borrow(this.id), typeID) as C?
      } ?: return null
  // All three values are non-null by this point because of the early returns above.
  return block(a, b, c)
}

/**
 * Four-component null-returning form. It follows the same order and early exits as withOrNull3,
 * with D read last.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("withOrNull4")
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase, reified D : ComponentBase, R> Entity.withOrNull4(
  block: (A, B, C, D) -> R
): R? {
  val a =
      EntityContext.getComponentManager()!!.typeID(A::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(A::class).borrow(this.id), typeID) as A?
      } ?: return null
  val b =
      EntityContext.getComponentManager()!!.typeID(B::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(B::class).borrow(this.id), typeID) as B?
      } ?: return null
  val c =
      EntityContext.getComponentManager()!!.typeID(C::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(C::class).borrow(this.id), typeID) as C?
      } ?: return null
  // D is reached only when A, B and C all read as non-null.
  val d =
      EntityContext.getComponentManager()!!.typeID(D::class).let { typeID ->
        tryReadIntoComponent(dataModel.getOrCreatePool(D::class).borrow(this.id), typeID) as D?
      } ?: return null
  // A null result here can come either from block or from a missing component; the caller cannot
  // tell which.
  return block(a, b, c, d)
}

/**
 * Read-modify-write form: it reads A and B with the same error wrapping as withUnit2, lets block
 * change them, then passes both to setComponent and returns the entity.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("update2")
inline fun <reified A : ComponentBase, reified B : ComponentBase> Entity.update2(
  block: (A, B) -> Unit
): Entity {
  val a =
      try {
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // If block throws, neither setComponent call runs, so nothing is written through this function.
  block(a, b)
  // Writes follow parameter order. A throw from setComponent(b) leaves the call for a already
  // made.
  this.setComponent(a)
  this.setComponent(b)
  // Returning the entity lets further updates be chained on the same receiver.
  return this
}

/**
 * Three-component update. It reads A, B and C, runs block, then passes each one to setComponent in
 * that order.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("update3")
inline fun <reified A : ComponentBase, reified B : ComponentBase, reified C : ComponentBase> Entity.update3(
  block: (A, B, C) -> Unit
): Entity {
  val a =
      try {
        dataModel.getOrCreatePool(A::class).borrow(this.id).let { stub -> readIntoComponent(stub) as A }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${A::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = A::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${A::class.java} for entity $this", e)
      }
  val b =
      try {
        dataModel.getOrCreatePool(B::class).borrow(this.id).let { stub -> readIntoComponent(stub) as B }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${B::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = B::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${B::class.java} for entity $this", e)
      }
  // C is read after A and B. A failure here aborts before block and before any write.
  val c =
      try {
        dataModel.getOrCreatePool(C::class).borrow(this.id).let { stub -> readIntoComponent(stub) as C }
      } catch (e: GetComponentException) {
        val baseMessage = "Failed to get component ${C::class.java.name} for entity $this"
        val detailMessage = if (e.attributeId == null) {
          "$baseMessage: ${e.message ?: "Unknown error"}"
        } else {
          val componentClass = C::class
          val attributeId = e.attributeId
          val attributeName = try {
            val companionInstance = componentClass.java
                .getDeclaredField("Companion")
                .get(null)
            val companionObject = companionInstance as? ComponentCompanion
            companionObject?.attributeMetaData()?.get(attributeId)?.second
          } catch (ex: Exception) {
            null
          }
          val attributeInfo = if (attributeName != null) {
            "Attribute: \"$attributeName\""
          } else {
            "Attribute ID: ${e.attributeId}"
          }
          val componentInfo = "Error retrieving attribute: [$attributeInfo] from component: [${componentClass.java.name}]"
          "$baseMessage. $componentInfo: ${e.message ?: "Unknown error"}"
        }
        throw RuntimeException(detailMessage, e)
      } catch (e: Exception) {
        throw RuntimeException("Failed to get component ${C::class.java} for entity $this", e)
      }
  // block returns Unit, so its effect reaches the entity only through the setComponent calls that
  // follow.
  block(a, b, c)
  // These are three separate setComponent calls, made in the order a, b, c; this function does
  // nothing to group them into a single step.
  this.setComponent(a)
  this.setComponent(b)
  this.setComponent(c)
  // The entity is returned as the receiver so the call can be chained.
  return this
}
