/*
 * Defines a reusable semantics block that sets a node's accessibility role to Button.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

internal val ButtonRole: SemanticsPropertyReceiver.() -> Unit = { role = Role.Button }
