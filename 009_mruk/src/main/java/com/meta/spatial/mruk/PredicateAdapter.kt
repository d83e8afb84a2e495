/*
 * Wraps a Kotlin function so it can be passed as a Java Predicate.
 */
package com.meta.spatial.mruk

import java.util.function.Predicate

internal class PredicateAdapter(private val function: Function1<Any?, Boolean>) :
    Predicate<Any?> {
  override fun test(value: Any?): Boolean {
    return function.invoke(value)
  }
}
