package com.meta.spatial.vr

import android.content.Context
import android.os.Bundle
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.ExternalControllerInputHandler
import com.meta.spatial.isdk.IsdkSystems
import com.meta.spatial.vr.VrInputSystemType.INTERACTION_SDK
import com.meta.spatial.vr.VrInputSystemType.SIMPLE_CONTROLLER

/**
 * Feature to enable immersive/VR experiences, such as locomotion and VR input controllers.
 * @property ctx Android Context used for various APIs
 * @property locomotionSystemControlsChoice Which controllers to use for locomotion
 * @property shouldConsumeLeftRightInput If the controllers being used for locomotion should *not* be able to be used for any other input interactions
 * @property inputSystemType The type of VR input system to manage controller input
 */
class VRFeature(
    val ctx: Context,
    val locomotionSystemControlsChoice: LocomotionControls = LocomotionControls.Right,
    val shouldConsumeLeftRightInput: Boolean = true,
    val inputSystemType: VrInputSystemType = INTERACTION_SDK,
) : SpatialFeature {
  /**
   * Built once, only for INTERACTION_SDK; the non-null assertion in earlySystemsToRegister relies
   * on that.
   */
  private val isdkSystems: IsdkSystems? =
      when (inputSystemType) {
        INTERACTION_SDK -> IsdkSystems(ctx)
        else -> null
      }

  override fun earlySystemsToRegister(): List<SystemBase> {
    // One locomotion system is shared with whichever input system is chosen, so both see the same
    // controller use.
    val locomotionSystem = LocomotionSystem(locomotionSystemControlsChoice, shouldConsumeLeftRightInput)
    return mutableListOf<SystemBase>(locomotionSystem)
        .apply {
          when (inputSystemType) {
            INTERACTION_SDK -> {
              addAll(
                  isdkSystems!!.earlySystemsToRegister(
                      object : ExternalControllerInputHandler {
                        override fun areControllersInUse(): Boolean =
                            locomotionSystem.areControllersInUse()

                        override fun setControllerInputResult(
                            entity: Entity,
                            result: Boolean,
                        ) {
                          locomotionSystem.setControllerInputResult(entity, result)
                        }
                      }
                  )
              )
            }
            SIMPLE_CONTROLLER -> {
              // This input type registers no ISDK systems or components, so systemsToRegister and
              // componentsToRegister return empty lists.
              add(InputSystem(locomotionSystem, ctx))
            }
          }
        }
  }

  override fun systemsToRegister(): List<SystemBase> {
    val systemsToRegister = ArrayList<SystemBase>()
    isdkSystems?.let { systemsToRegister.addAll(it.systemsToRegister()) }
    return systemsToRegister
  }

  override fun lateSystemsToRegister(): List<SystemBase> {
    return listOf()
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    val componentsToRegister = ArrayList<ComponentRegistration>()
    isdkSystems?.let { componentsToRegister.addAll(it.componentsToRegister()) }
    return componentsToRegister
  }

  override fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    // The OpenXR loader is needed for every input type; the ISDK native library only when that
    // input type is used.
    loadLibrary("openxr_loader")
    when (inputSystemType) {
      INTERACTION_SDK -> loadLibrary("MetaSpatialSDKIsdk")
      else -> {}
    }
  }
}
