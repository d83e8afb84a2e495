/*
 * Inline, reified extensions on Entity that read the entity's component of type T, pass it to a
 * lambda, and in the update and modify forms write the result back with setComponent. Every form
 * gets the pool for T from dataModel and reads the slot borrowed at the entity's id. update, with
 * and modify throw a RuntimeException when the read fails. The IfPresent and OrNull forms ask the
 * component manager for T's type id, use tryReadIntoComponent, and report absence through false or
 * null. setComponent runs only after the lambda returns, so a throwing lambda skips the
 * write-back.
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
 * Modifies a component of this entity in place and writes it back with setComponent().
 *
 * @param T The component type (inferred from block parameter)
 * @param block Lambda with component receiver that mutates the component
 * @return Entity (for continued chaining)
 * @throws RuntimeException if the component can't be read from the entity
 */
inline fun <reified T : ComponentBase> Entity.update(block: T.() -> Unit): Entity {
  // A GetComponentException gets a detailed message. Any other exception falls to the generic
  // catch below. The RuntimeException thrown inside the first catch is not caught by the second,
  // because sibling catch clauses of one try never catch each other's throws.
  val component = try {
    val pool = dataModel.getOrCreatePool(T::class)
    readIntoComponent(pool.borrow(id))
  } catch (e: GetComponentException) {
    // Enhanced error handling with full attribute details
    val msg = buildString {
      append("Failed to get component ${T::class.java.name} for entity ${this@update}")

      // The attribute details are added only when the exception carries an attribute id. Otherwise
      // the message is just the header plus the exception text.
      if (e.attributeId != null) {
        // Get rich attribute information from component's metadata
        val attributeName = try {
          // This reflects on T's static Companion field. If that field is missing or is not a
          // ComponentCompanion, the name comes out null, and any reflection error is swallowed
          // into null below.
          val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
          val metaData = companion?.attributeMetaData()
          @Suppress("UNCHECKED_CAST")
          val attributeInfo = metaData?.get(e.attributeId!!) as? Pair<Any?, String>
          attributeInfo?.second
        } catch (ex: Exception) {
          null
        }

        // For example, a resolved name "scale" gives Attribute: "scale", while an unresolved id 3
        // gives Attribute ID: 3.
        val attributeInfo = if (attributeName != null) {
          "Attribute: \"$attributeName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }

        val errorDetails = "Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
        append(". $errorDetails")
      }

      // The exception's own message always ends the text, or "Unknown error" when it has none.
      append(": ${e.message ?: "Unknown error"}")
    }
    throw RuntimeException(msg, e)
  } catch (e: Exception) {
    throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
  }

  block(component)
  // The same component instance the block mutated is written back to the entity.
  setComponent(component)
  return this
}

/**
 * Returns true only when the component was present, mutated and written back. Otherwise nothing is
 * written and it returns false.
 */
inline fun <reified T : ComponentBase> Entity.updateIfPresent(block: T.() -> Unit): Boolean {
  // The !! throws NullPointerException when no component manager is available.
  val componentManager = EntityContext.getComponentManager()!!
  val componentId = componentManager.typeID(T::class)

  val pool = dataModel.getOrCreatePool(T::class)
  // A null result from tryReadIntoComponent is treated as the component being absent.
  val component = tryReadIntoComponent(pool.borrow(id), componentId)
  if (component != null) {
    block(component)
    setComponent(component)
    return true
  }
  return false
}

/**
 * Both with overloads take a one-argument function and would clash on the JVM, so each has its own
 * JvmName. The annotation lets Kotlin choose between them by whether the lambda returns Unit.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("withUnit1")
inline fun <reified T : ComponentBase> Entity.with(block: T.() -> Unit): Entity {
  // This is the same read and error path as update, but setComponent is never called.
  val component = try {
    val pool = dataModel.getOrCreatePool(T::class)
    readIntoComponent(pool.borrow(id))
  } catch (e: GetComponentException) {
    // Enhanced error handling with full attribute details
    val msg = buildString {
      append("Failed to get component ${T::class.java.name} for entity ${this@with}")

      if (e.attributeId != null) {
        // Get rich attribute information from component's metadata
        val attributeName = try {
          val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
          val metaData = companion?.attributeMetaData()
          @Suppress("UNCHECKED_CAST")
          val attributeInfo = metaData?.get(e.attributeId!!) as? Pair<Any?, String>
          attributeInfo?.second
        } catch (ex: Exception) {
          null
        }

        val attributeInfo = if (attributeName != null) {
          "Attribute: \"$attributeName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }

        val errorDetails = "Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
        append(". $errorDetails")
      }

      append(": ${e.message ?: "Unknown error"}")
    }
    throw RuntimeException(msg, e)
  } catch (e: Exception) {
    throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
  }

  // Changes made inside block stay on the read component and are not written back to the entity.
  block(component)
  return this
}

/**
 * Returns whatever block computes from the component, and leaves the entity's stored value
 * untouched.
 */
@OverloadResolutionByLambdaReturnType
@JvmName("with1")
inline fun <reified T : ComponentBase, R> Entity.with(block: T.() -> R): R {
  val component = try {
    val pool = dataModel.getOrCreatePool(T::class)
    readIntoComponent(pool.borrow(id))
  } catch (e: GetComponentException) {
    // Enhanced error handling with full attribute details
    val msg = buildString {
      append("Failed to get component ${T::class.java.name} for entity ${this@with}")

      if (e.attributeId != null) {
        // Get rich attribute information from component's metadata
        val attributeName = try {
          val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
          val metaData = companion?.attributeMetaData()
          @Suppress("UNCHECKED_CAST")
          val attributeInfo = metaData?.get(e.attributeId!!) as? Pair<Any?, String>
          attributeInfo?.second
        } catch (ex: Exception) {
          null
        }

        val attributeInfo = if (attributeName != null) {
          "Attribute: \"$attributeName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }

        val errorDetails = "Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
        append(". $errorDetails")
      }

      append(": ${e.message ?: "Unknown error"}")
    }
    throw RuntimeException(msg, e)
  } catch (e: Exception) {
    throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
  }

  return block(component)
}

@OverloadResolutionByLambdaReturnType
@JvmName("withOrNull1")
inline fun <reified T : ComponentBase, R> Entity.withOrNull(block: T.() -> R): R? {
  val componentManager = EntityContext.getComponentManager()!!
  val componentId = componentManager.typeID(T::class)

  val pool = dataModel.getOrCreatePool(T::class)
  // The elvis return skips the block entirely when the read finds nothing.
  val component = tryReadIntoComponent(pool.borrow(id), componentId) ?: return null
  return block(component)
}

/**
 * Unlike update, the transform returns a T, which may be a different instance. The returned value
 * is what gets stored.
 */
inline fun <reified T : ComponentBase> Entity.modify(transform: T.() -> T): Entity {
  val component = try {
    val pool = dataModel.getOrCreatePool(T::class)
    readIntoComponent(pool.borrow(id))
  } catch (e: GetComponentException) {
    // Enhanced error handling with full attribute details
    val msg = buildString {
      append("Failed to get component ${T::class.java.name} for entity ${this@modify}")

      if (e.attributeId != null) {
        // Get rich attribute information from component's metadata
        val attributeName = try {
          val companion = T::class.java.getDeclaredField("Companion").get(null) as? ComponentCompanion
          val metaData = companion?.attributeMetaData()
          @Suppress("UNCHECKED_CAST")
          val attributeInfo = metaData?.get(e.attributeId!!) as? Pair<Any?, String>
          attributeInfo?.second
        } catch (ex: Exception) {
          null
        }

        val attributeInfo = if (attributeName != null) {
          "Attribute: \"$attributeName\""
        } else {
          "Attribute ID: ${e.attributeId}"
        }

        val errorDetails = "Error retrieving attribute: [$attributeInfo] from component: [${T::class.java.name}]"
        append(". $errorDetails")
      }

      append(": ${e.message ?: "Unknown error"}")
    }
    throw RuntimeException(msg, e)
  } catch (e: Exception) {
    throw RuntimeException("Failed to get component ${T::class.java} for entity $this", e)
  }

  val modified = transform(component)
  // Only the transform's result is written. Mutations made to the original component are written
  // only if the transform returns that same object.
  setComponent(modified)
  return this
}

/**
 * Returns false without writing when the component is absent. Otherwise it stores the transform's
 * result and returns true.
 */
inline fun <reified T : ComponentBase> Entity.modifyIfPresent(transform: T.() -> T): Boolean {
  val componentManager = EntityContext.getComponentManager()!!
  val componentId = componentManager.typeID(T::class)

  val pool = dataModel.getOrCreatePool(T::class)
  val component = tryReadIntoComponent(pool.borrow(id), componentId)
  if (component != null) {
    val modified = transform(component)
    setComponent(modified)
    return true
  }
  return false
}
