package com.privonia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Call sites can still pass a modifier; nothing is laid out.
 */
@Composable
fun FreeNoticeText(modifier: Modifier = Modifier) {
    // Intentional empty composable: no notice is shown.
}
