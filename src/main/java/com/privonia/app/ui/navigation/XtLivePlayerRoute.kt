package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.privonia.app.ui.common.isPhoneUi
import com.privonia.app.ui.common.isTvUi
import com.privonia.app.ui.phone.PhoneLivePlayerScreen
import com.privonia.app.ui.player.PlayerScreen
import com.privonia.app.ui.tv.TvLivePlayerScreen

/**
 * Reproductor en vivo. Lee el argumento "channelId" y resuelve la pantalla
 * según el factor de forma:
 * • TvLivePlayerScreen    — TV (no recibe el canal).
 * • PhoneLivePlayerScreen — teléfono.
 * • PlayerScreen          — ruta por defecto.
 */
internal class XtLivePlayerRoute(
    private val goBack: () -> Unit
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or argument becomes an empty string, so the screens always receive a
        // non-null id.
        val channelId = entry.arguments?.getString("channelId").orEmpty()
        when {
            // The TV screen is never given the channel id.
            isTvUi()    -> TvLivePlayerScreen(goBack)
            isPhoneUi() -> PhoneLivePlayerScreen(channelId, goBack)
            else        -> PlayerScreen(channelId, goBack)
        }
    }
}
