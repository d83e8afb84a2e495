/*
 * Advances networking once per system execution by delegating to the spatial interface.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class NetworkingTickSystem(val spatial: SpatialInterface) : SystemBase() {

    override fun execute() {
        spatial.networkingTick()
    }
}
