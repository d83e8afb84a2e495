/*
 * Creates one player-controlled avatar entity with a Transform and AvatarBody on the first
 * execute. Each execute then stores local entities whose AvatarAttachment or Controller changed in
 * that body's head, root or hand slot, chosen by attachment type. tryGetLocalPlayerAvatarBody
 * returns null until execute has run once.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

/*
 * Attaches Controller, AvatarAttachment Components to Player's Body
 */
class PlayerBodyAttachmentSystem : SystemBase() {
  /**
   * Null until the first execute; the same entity is reused on every later call.
   */
  private var localPlayerAvatar_: Entity? = null

  fun tryGetLocalPlayerAvatarBody(): AvatarBody? {
      return localPlayerAvatar_?.getComponent<AvatarBody>()
  }

  override fun execute() {
    if (localPlayerAvatar_ == null) {
      localPlayerAvatar_ =
          Entity.create(
              listOf(Transform(), AvatarBody().apply { isPlayerControlled = true }),
          )
    }

    val query =
        Query.where { has(AvatarAttachment.id).and(changed(AvatarAttachment.id, Controller.id)) }
    for (attachment in query.eval().filter {
      val controller = it.tryGetComponent<Controller>()
      // An entity with no Controller counts as active, so head and root attachments pass; only an
      // inactive controller is skipped.
      val isControllerActive = controller?.isActive ?: true
      controller?.recycle()

      return@filter it.isLocal() && isControllerActive
    }) {
      val localPlayerAvatarBody = localPlayerAvatar_!!.getComponent<AvatarBody>()
      val avatarAttachment = attachment.getComponent<AvatarAttachment>()
      // Controller types share the hand slots: "left_controller" and "left_hand" both write
      // leftHand, so the last one matched wins. Unknown types are ignored.
      when (avatarAttachment.type) {
        "head" ->
            if (localPlayerAvatarBody.head != attachment) {
              // setComponent runs only when the slot actually changes, so seeing the same
              // attachment again causes no write.
              localPlayerAvatarBody.head = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
        "root" ->
            if (localPlayerAvatarBody.root != attachment) {
              localPlayerAvatarBody.root = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
        "left_hand" ->
            if (localPlayerAvatarBody.leftHand != attachment) {
              localPlayerAvatarBody.leftHand = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
        "right_hand" ->
            if (localPlayerAvatarBody.rightHand != attachment) {
              localPlayerAvatarBody.rightHand = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
        "left_controller" ->
            if (localPlayerAvatarBody.leftHand != attachment) {
              localPlayerAvatarBody.leftHand = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
        "right_controller" ->
            if (localPlayerAvatarBody.rightHand != attachment) {
              localPlayerAvatarBody.rightHand = attachment
              localPlayerAvatar_!!.setComponent(localPlayerAvatarBody)
            }
      }
      localPlayerAvatarBody.recycle()
      avatarAttachment.recycle()
    }
  }
}
