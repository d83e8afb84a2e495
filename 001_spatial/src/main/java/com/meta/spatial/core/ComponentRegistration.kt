/*
 * Bundles a component class, its companion and a send rate defaulting to SendRate.DEFAULT;
 * createConfig takes the class from its reified type parameter, so callers pass only the
 * companion.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

class ComponentRegistration(
    val clazz: KClass<out ComponentBase>,
    val companionObjectInstance: ComponentCompanion,
    val sendRate: SendRate = SendRate.DEFAULT,
) {
  companion object {
    inline fun <reified T : ComponentBase> createConfig(
        companionObjectInstance: ComponentCompanion,
        sendRate: SendRate = SendRate.DEFAULT,
    ): ComponentRegistration {
      return ComponentRegistration(
          T::class,
          companionObjectInstance = companionObjectInstance,
          sendRate = sendRate,
      )
    }
  }
}
