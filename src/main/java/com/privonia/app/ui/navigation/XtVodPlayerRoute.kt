package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.common.isPhoneUi
import com.privonia.app.ui.common.isTvUi
import com.privonia.app.ui.phone.PhoneVodPlayerScreen
import com.privonia.app.ui.tv.TvVodPlayerScreen
import com.privonia.app.ui.vod.VodPlayerScreen

/**
 * Reproductor de VOD. Lee los argumentos "seriesId" y "programId" y resuelve
 * la pantalla según el factor de forma:
 * • TvVodPlayerScreen    — TV.
 * • PhoneVodPlayerScreen — teléfono.
 * • VodPlayerScreen      — ruta por defecto.
 *
 * `playSeries` navega a `Routes.vodPlayer(series, program)` con `popUpTo`
 * inclusivo para sustituir la entrada del reproductor actual.
 */
internal class XtVodPlayerRoute(
    private val navController: NavHostController,
    private val goBack: () -> Unit
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument becomes an empty string rather than null.
        val seriesId  = entry.arguments?.getString("seriesId").orEmpty()
        val programId = entry.arguments?.getString("programId").orEmpty()
        // Every screen variant gets this same callback, so all form factors replace the player
        // entry the same way.
        val playSeries: (String, String) -> Unit = { series, program ->
            navController.navigate(Routes.vodPlayer(series, program)) {
                // The route pattern matches the current player entry whatever its ids are. Being
                // inclusive, it replaces that entry, so Back skips earlier episodes.
                popUpTo("vodplayer/{seriesId}/{programId}") { inclusive = true }
            }
        }
        when {
            isTvUi()    -> TvVodPlayerScreen(seriesId, programId, goBack, playSeries)
            isPhoneUi() -> PhoneVodPlayerScreen(seriesId, programId, goBack, playSeries)
            else        -> VodPlayerScreen(seriesId, programId, goBack, playSeries)
        }
    }
}
