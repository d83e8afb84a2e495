/*
 * Registers the inspector tick system as a late system, then on creation loads the native
 * inspector library and starts it with the app pointer, DataModel handle and port.
 */
package com.meta.spatial.datamodelinspector

import android.os.Bundle
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/**
 * Spatial SDK feature that starts the native Data Model Inspector for the app's DataModel on the
 * given port.
 */
@DoNotStripNative
public class DataModelInspectorFeature(
    public val spatial: SpatialInterface,
    public val componentManager: ComponentManager,
    public val port: UShort = 8011u
) : SpatialFeature {

  override fun lateSystemsToRegister(): List<SystemBase> =
      listOf(TickDataModelInspectorSystem(spatial, componentManager))

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Loaded before nativeCreate so the external call can bind.
    loadLibrary("MetaSpatialSDKDataModelInspector")
    // toShort keeps the bits, so ports above 32767 arrive negative; 8011 passes unchanged.
    nativeCreate(spatial.appPtr_, spatial.dataModel.handle, port.toShort())
  }

  private external fun nativeCreate(appHandle: Long, dataModelPtr: Long, port: Short)
}
