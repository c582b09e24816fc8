/*
 * Chooses the Pluto screen for the current form factor when its destination is composed, wiring
 * the shared back action and a play action that navigates to the player route for the chosen id.
 * Devices that match neither the TV nor the phone check get the generic PlutoScreen.
 */
package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.common.isPhoneUi
import com.privonia.app.ui.common.isTvUi
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.phone.PhonePlutoTab
import com.privonia.app.ui.pluto.PlutoScreen
import com.privonia.app.ui.tv.TvPlutoScreen

class XtNavPlutoContent(
    private val nav: NavHostController,
    private val goBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (isTvUi()) {
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            TvPlutoScreen(onPlay = onPlay, goBack = goBack)
        } else if (isPhoneUi()) {
            val vm: HomeViewModel = hiltViewModel()
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            PhonePlutoTab(vm = vm, onPlay = onPlay, goBack = goBack)
        } else {
            // Each branch remembers its own lambda because remember is tied to its position in the
            // composition, so switching branches builds a fresh one.
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            PlutoScreen(onPlay = onPlay, goBack = goBack)
        }
    }
}
