/*
 * Builds the fixed list of component registrations for this package. Each entry pairs a
 * component's class with its companion object and SendRate.DEFAULT. The list is exposed through a
 * single function on a singleton object, so callers get every entry in one call. Nothing here
 * registers the components itself; it only describes them. Entries are in alphabetical order by
 * class name, and all 38 use the same send rate.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/**
 * Holds no state; the object exists only to namespace the all() function, so there is nothing to
 * initialise or reset before calling it.
 */
object ToolkitComponentRegistrations {
  /**
   * Because the body is an expression rather than a stored property, each call builds a fresh list
   * of 38 registrations, so two calls return equal but separate lists that callers can keep
   * independently. Adding a component means adding one line here with its class, its companion and
   * a send rate; a component left out is simply absent from the result, with no error raised here.
   */
  public fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(Animated::class, Animated.Companion, SendRate.DEFAULT),
          ComponentRegistration(Audio::class, Audio.Companion, SendRate.DEFAULT),
          ComponentRegistration(AvatarAttachment::class, AvatarAttachment.Companion, SendRate.DEFAULT),
          ComponentRegistration(AvatarBody::class, AvatarBody.Companion, SendRate.DEFAULT),
          ComponentRegistration(BlendedAnimation::class, BlendedAnimation.Companion, SendRate.DEFAULT),
          ComponentRegistration(Box::class, Box.Companion, SendRate.DEFAULT),
          ComponentRegistration(Controller::class, Controller.Companion, SendRate.DEFAULT),
          ComponentRegistration(CreatorVisibility::class, CreatorVisibility.Companion, SendRate.DEFAULT),
          ComponentRegistration(Dome::class, Dome.Companion, SendRate.DEFAULT),
          ComponentRegistration(Followable::class, Followable.Companion, SendRate.DEFAULT),
          ComponentRegistration(GLXF::class, GLXF.Companion, SendRate.DEFAULT),
          ComponentRegistration(GLXFRoot::class, GLXFRoot.Companion, SendRate.DEFAULT),
          ComponentRegistration(Grabbable::class, Grabbable.Companion, SendRate.DEFAULT),
          ComponentRegistration(Hittable::class, Hittable.Companion, SendRate.DEFAULT),
          ComponentRegistration(InteractivityInput::class, InteractivityInput.Companion, SendRate.DEFAULT),
          ComponentRegistration(Light::class, Light.Companion, SendRate.DEFAULT),
          ComponentRegistration(Material::class, Material.Companion, SendRate.DEFAULT),
          ComponentRegistration(Mesh::class, Mesh.Companion, SendRate.DEFAULT),
          ComponentRegistration(MeshMaterialOverrides::class, MeshMaterialOverrides.Companion, SendRate.DEFAULT),
          ComponentRegistration(Microgestures::class, Microgestures.Companion, SendRate.DEFAULT),
          ComponentRegistration(Named::class, Named.Companion, SendRate.DEFAULT),
          ComponentRegistration(Panel::class, Panel.Companion, SendRate.DEFAULT),
          ComponentRegistration(PanelClickState::class, PanelClickState.Companion, SendRate.DEFAULT),
          ComponentRegistration(PanelDimensions::class, PanelDimensions.Companion, SendRate.DEFAULT),
          ComponentRegistration(Plane::class, Plane.Companion, SendRate.DEFAULT),
          ComponentRegistration(ProjectionLight::class, ProjectionLight.Companion, SendRate.DEFAULT),
          ComponentRegistration(Quad::class, Quad.Companion, SendRate.DEFAULT),
          ComponentRegistration(RoundedBox::class, RoundedBox.Companion, SendRate.DEFAULT),
          ComponentRegistration(Scale::class, Scale.Companion, SendRate.DEFAULT),
          ComponentRegistration(ScenePlane::class, ScenePlane.Companion, SendRate.DEFAULT),
          ComponentRegistration(SceneVolume::class, SceneVolume.Companion, SendRate.DEFAULT),
          ComponentRegistration(Sphere::class, Sphere.Companion, SendRate.DEFAULT),
          ComponentRegistration(SupportsLocomotion::class, SupportsLocomotion.Companion, SendRate.DEFAULT),
          ComponentRegistration(TrackedBody::class, TrackedBody.Companion, SendRate.DEFAULT),
          ComponentRegistration(Transform::class, Transform.Companion, SendRate.DEFAULT),
          ComponentRegistration(TransformParent::class, TransformParent.Companion, SendRate.DEFAULT),
          ComponentRegistration(VisibilityState::class, VisibilityState.Companion, SendRate.DEFAULT),
          ComponentRegistration(Visible::class, Visible.Companion, SendRate.DEFAULT))
}
