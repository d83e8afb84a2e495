package com.meta.spatial.toolkit

import kotlin.reflect.KClass

/**
 * This class defines a lazy delegate to a SpatialViewModel render instance. This is attached to a
 * [SpatialViewModelOwner] and will produce an instance of the ViewModel using its [producer] during
 * the first invocation of [getValue]. The instance will be cached as a child of the [owner] and
 * reused by future invocations. The lazy delegate is not thread-safe.
 */
@PublishedApi
internal class LazyViewModel<VM : SpatialViewModel>(
    private val args: Map<String, Any>,
    private val owner: SpatialViewModelOwner,
    private val producer: (Map<String, Any>) -> VM,
    private val viewModelClass: KClass<VM>,
) : Lazy<VM> {
  /**
   * Holds the resolved instance so later reads skip the search of the owner's list.
   */
  private var cached: VM? = null

  /**
   * Matches the exact class in the owner's list first, so delegates for one class share a single
   * instance; the producer runs only when none exists.
   */
  @Suppress("UNCHECKED_CAST")
  override val value: VM
    get() =
        cached
            ?: (owner.viewModels.find { it::class == viewModelClass } as? VM
                    ?: producer(args).also { owner.viewModels.add(it) })
                .also { cached = it }

  override fun isInitialized(): Boolean = cached != null
}
