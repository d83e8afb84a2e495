/*
 * Checks the order in which SystemManager runs systems and the cases where its dependency sort
 * fails. Every test system appends its class name, or a fixed label, to the shared ran list when
 * it executes, so the list records the run order. Each system reports its dependencies through
 * getDependencies.
 */
package com.meta.spatial.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SystemSchedulingTest {
  private val ran = mutableListOf<String>()

  abstract inner class Rec(private val deps: SystemDependencies? = null) : SystemBase() {
    override fun execute() {
      // The inner class name, such as A or Rec2, is what the expected lists contain.
      ran += this::class.simpleName!!
    }

    override fun getDependencies() = deps
  }

  inner class A(deps: SystemDependencies? = null) : Rec(deps)
  inner class B(deps: SystemDependencies? = null) : Rec(deps)
  inner class C(deps: SystemDependencies? = null) : Rec(deps)
  inner class Early : Rec()
  inner class Late : Rec()
  inner class Rec2 : Rec()

  inner class WithLate : SystemBaseWithLateExecute() {
    override fun execute() {
      ran += "WithLate"
    }

    override fun lateExecute() {
      ran += "lateExecute"
    }
  }

  /**
   * One dependency on class c, required unless told otherwise.
   */
  private fun dep(c: KClass<out SystemBase>, required: Boolean = true) = setOf(SystemDependencyConfig(c, required))

  @Test
  fun executeRunsEarlyThenDependencyOrderThenLateExecuteThenLate() {
    val sm = SystemManager()
    sm.setEarlySystems(listOf(Early()))
    sm.setLateSystems(listOf(Late()))
    // mustRunBefore lists the systems that run first, mustRunAfter the ones that run later.
    sm.registerSystem(C(SystemDependencies(mustRunBefore = dep(A::class))))
    sm.registerSystem(WithLate())
    sm.registerSystem(A())
    sm.registerSystem(B(SystemDependencies(mustRunAfter = dep(C::class))))
    sm.registerLateSystem(Rec2())
    sm.execute()
    // C lists A as running first and B lists C as running later, so A and B come before C.
    // WithLate follows them although it was registered earlier. Then come the late-registered
    // Rec2, WithLate's lateExecute and the late system Late.
    assertEquals(listOf("Early", "A", "B", "C", "WithLate", "Rec2", "lateExecute", "Late"), ran)
  }

  @Test
  fun cyclesAndMissingRequiredDependenciesFailTheSort() {
    val cyclic = SystemManager()
    cyclic.registerSystem(A(SystemDependencies(mustRunBefore = dep(B::class))))
    cyclic.registerSystem(B(SystemDependencies(mustRunBefore = dep(A::class))))
    assertThrows(RuntimeException::class.java) { cyclic.sortSystems() }

    val missing = SystemManager()
    missing.registerSystem(A(SystemDependencies(mustRunBefore = dep(B::class))))
    // B is required but never registered.
    assertThrows(RuntimeException::class.java) { missing.sortSystems() }

    // A required dependency that only a removed system asked for no longer blocks the sort.
    val removed = SystemManager()
    removed.registerSystem(A(SystemDependencies(mustRunAfter = dep(B::class))))
    removed.unregisterSystem(A::class)
    removed.sortSystems()

    val optional = SystemManager()
    optional.registerSystem(A(SystemDependencies(mustRunBefore = dep(B::class, required = false))))
    optional.execute()
    // A missing optional dependency is skipped, and A still runs.
    assertEquals(listOf("A"), ran)
  }
}
