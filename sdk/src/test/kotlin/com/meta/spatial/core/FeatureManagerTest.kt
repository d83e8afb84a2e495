/*
 * Tests FeatureManager with minimal features. Base does nothing; Needs depends on Base, registers
 * a Ticker system and counts its onCreate calls; Sticky answers service starts with START_STICKY.
 * The tests check that dependencies are verified before any feature is created, that order in the
 * list does not matter, and that duplicate features are rejected.
 */
package com.meta.spatial.core

import android.app.Service
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FeatureManagerTest {
  class Ticker : SystemBase() {
    override fun execute() {}
  }

  class Base : SpatialFeature

  class Needs : SpatialFeature {
    var created = 0

    override fun getDependencies() = listOf(Base::class)

    override fun systemsToRegister() = listOf<SystemBase>(Ticker())

    override fun onCreate(savedInstanceState: Bundle?) {
      created++
    }
  }

  class Sticky : SpatialFeature {
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int) = Service.START_STICKY
  }

  @Test
  fun aServiceStartIsAnsweredByTheFirstFeatureThatAnswers() {
    // Base keeps the default answer and is passed over, so Sticky's START_STICKY is what gets
    // returned.
    assertEquals(Service.START_STICKY, FeatureManager(listOf(Base(), Sticky())).onStartCommand(Intent(), 0, 1))
  }

  @Test
  fun onCreateChecksDependenciesThenRegistersSystemsAndCreatesFeatures() {
    // A dependency listed after its dependent still counts.
    val needs = Needs()
    val sm = SystemManager()
    FeatureManager(listOf(needs, Base())).onCreate(ComponentManager(), sm, null)
    assertEquals(1, needs.created)
    assertNotNull(sm.tryFindSystem<Ticker>())

    val alone = Needs()
    assertThrows(RuntimeException::class.java) {
      FeatureManager(listOf(alone)).onCreate(ComponentManager(), SystemManager(), null)
    }
    // The dependency check fails before any onCreate call, so the count stays 0.
    assertEquals(0, alone.created)
    assertThrows(IllegalArgumentException::class.java) {
      // Listing the same feature class twice makes onCreate throw.
      FeatureManager(listOf(Base(), Base())).onCreate(ComponentManager(), SystemManager(), null)
    }
  }
}
