/*
 * Fixed horizontal and vertical safe-area insets, in dp, for TV layouts.
 */
package com.privonia.app.ui.tv

import androidx.compose.ui.unit.dp

object TvSafe {
    val horizontal = 48.dp
    val vertical = 27.dp
}
