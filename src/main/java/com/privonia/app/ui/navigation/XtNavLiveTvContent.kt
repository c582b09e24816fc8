/*
 * Composes the adult-enabled TV live screen for its destination, opening the player route for any
 * id it plays and passing back navigation to the supplied goBack.
 */
package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.tv.TvLiveScreen

class XtNavLiveTvContent(
    private val nav: NavHostController,
    private val goBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Kept across recompositions until nav changes.
        val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
        // Always the TV live screen, with no form-factor check, here with adult on.
        TvLiveScreen(onPlay = onPlay, goBack = goBack, adult = true)
    }
}
