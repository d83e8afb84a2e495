/*
 * Lets a SpatialViewModelOwner obtain a view model by delegation. The default producer uses
 * reflection to find a constructor with no parameters and calls it. A constructor whose parameters
 * all have defaults does not qualify, so such classes need an explicit producer, which receives
 * args.
 */
@file:JvmName("SpatialViewModelKt")

package com.meta.spatial.toolkit

import kotlin.reflect.KFunction

inline fun <reified VM : SpatialViewModel> SpatialViewModelOwner.viewModels(
    args: Map<String, Any> = emptyMap(),
    owner: SpatialViewModelOwner = this@viewModels,
    noinline producer: (Map<String, Any>) -> VM = { _ ->
      val vmc: KFunction<VM>? =
          VM::class.constructors.firstOrNull { it.parameters.isEmpty() }
      val viewModel: VM? = vmc?.call()
      viewModel ?: throw IllegalArgumentException(
          "Primary constructor does not exist or requires one or more parameters.  Please make your primary constructor require zero parameters or provide a factory producer")
    }
): Lazy<VM> {
  return LazyViewModel(args, owner, producer, VM::class)
}
