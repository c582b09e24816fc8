/*
 * Serves the detail route: it reads contentId from the back stack entry, builds remembered
 * callbacks that push the VOD player or another detail route, and picks a TV, phone or default
 * detail screen.
 */
package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.common.isPhoneUi
import com.privonia.app.ui.common.isTvUi
import com.privonia.app.ui.detail.DetailScreen
import com.privonia.app.ui.phone.PhoneDetailScreen
import com.privonia.app.ui.tv.TvDetailScreen

/** Resuelve el argumento contentId y elige layout TV, telefono o el de por defecto. */
internal class NavDetailContent(
    private val nav: NavHostController,
    private val goBack: () -> Unit,
    ) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("contentId").orEmpty()
        // Takes both the content id and the episode id, so Routes.vodPlayer can open a specific
        // episode.
        val onPlay    = remember(nav) { { contentId: String, episodeId: String ->
            nav.navigate(Routes.vodPlayer(contentId, episodeId))
        }}
        // A related item pushes a new detail entry on top of this one.
        val onDetail  = remember(nav) { { contentId: String -> nav.navigate(Routes.detail(contentId)) }}

        when {
            // TV is checked first, so it wins if both checks are true. This layout gets neither
            // contentId nor goBack.
            isTvUi() -> TvDetailScreen(onPlay = onPlay, onRelated = onDetail)
            isPhoneUi() -> PhoneDetailScreen(
                contentId        = id,
                onBack           = goBack,
                onPlay           = onPlay,
                onRelatedContent = onDetail,
            )
            else -> DetailScreen(
                contentId        = id,
                onBack           = goBack,
                onPlay           = onPlay,
                onRelatedContent = onDetail,
            )
        }
    }
}
