package com.telvelin.aisongcheck

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Trailing icon of the API key field: toggles between showing and hiding the key. */
@Composable
internal fun ApiKeyVisibilityIcon(visible: MutableState<Boolean>) {
    // Shows the action a tap performs rather than the current state: while the key is visible, it
    // offers hiding it.
    Icon(
        if (visible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (visible.value) "Hide key" else "Show key",
        tint = Muted,
    )
}
