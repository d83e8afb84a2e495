/*
 * One pointer interaction: source entity, type code and hit details. Scroll, semantic type,
 * pointer type and event id default to zero or Unknown.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

@DoNotStrip
public class PointerEvent(
    public val source: Entity,
    public val type: Int,
    public val hitInfo: HitInfo,
    public val scrollInfo: Vector2 = Vector2(),
    public val semanticType: Int = SemanticType.Unknown.id,
    public val pointerType: Int = 0,
    public val eventId: Int = 0,
)
