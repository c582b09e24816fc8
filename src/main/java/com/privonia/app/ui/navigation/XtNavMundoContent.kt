/*
 * Chooses the Mundo screen for the current form factor when its destination is composed, giving
 * every variant the shared back action and a play action that navigates to the player route for
 * the chosen id. TV is tested before phone, so a device matching both gets the TV screen.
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
import com.privonia.app.ui.mundo.MundoScreen
import com.privonia.app.ui.phone.PhoneMundoTab
import com.privonia.app.ui.tv.TvMundoScreen

class XtNavMundoContent(
    private val nav: NavHostController,
    private val goBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (isTvUi()) {
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            TvMundoScreen(onPlay = onPlay, goBack = goBack)
        } else if (isPhoneUi()) {
            // Only the phone tab takes a HomeViewModel, which Hilt resolves from the current
            // ViewModel store owner.
            val vm: HomeViewModel = hiltViewModel()
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            PhoneMundoTab(vm = vm, onPlay = onPlay, goBack = goBack)
        } else {
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            MundoScreen(onPlay = onPlay, goBack = goBack)
        }
    }
}
