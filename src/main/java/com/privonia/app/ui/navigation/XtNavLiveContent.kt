/*
 * Chooses the live screen for the current form factor when its destination is composed, giving
 * each variant the shared back action and a play action that navigates to the player route for the
 * chosen id. TV is tested before phone, so a device matching both gets the TV screen, and anything
 * else gets the generic one.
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
import com.privonia.app.ui.live.LiveScreen
import com.privonia.app.ui.phone.PhoneLiveTab
import com.privonia.app.ui.tv.TvLiveScreen

class XtNavLiveContent(
    private val nav: NavHostController,
    private val goBack: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (isTvUi()) {
            // Remembered against nav, so recomposition keeps the same lambda until the controller
            // changes.
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            TvLiveScreen(onPlay = onPlay, goBack = goBack)
        } else if (isPhoneUi()) {
            val vm: HomeViewModel = hiltViewModel()
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            PhoneLiveTab(vm = vm, onPlay = onPlay, goBack = goBack)
        } else {
            val onPlay = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) } }
            LiveScreen(onPlay = onPlay, goBack = goBack)
        }
    }
}
