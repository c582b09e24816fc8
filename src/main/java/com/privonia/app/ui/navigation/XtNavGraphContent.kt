/*
 * Chooses among three screens by checking TV first, then phone, then falling back to a default,
 * and wires them all the same way: a picked channel id navigates to the player route built from
 * that id, and back runs the supplied goBack.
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
import com.privonia.app.ui.phone.PhoneUltraTab
import com.privonia.app.ui.tv.TvUltraScreen
import com.privonia.app.ui.ultra.UltraScreen

/**
 * Body of the ultra route: shows the TV, phone or default screen depending on the
 * form factor, each opening the player for a picked channel.
 */
class XtNavGraphContent(
    private val navController: NavHostController,
    private val goBack: () -> Unit
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        if (isTvUi()) {
            // Keyed on navController so the same lambda survives recompositions and is rebuilt
            // only when the controller changes.
            val onPlay = remember(navController) {
                { channelId: String->
                    navController.navigate(Routes.player(channelId))
                }
            }
            TvUltraScreen(onPlay = onPlay, onBack = goBack)
        } else if (isPhoneUi()) {
            // Resolved from the current ViewModelStoreOwner, so it persists across recompositions
            // of this route.
            val homeVm = hiltViewModel<HomeViewModel>()
            val onPlay = remember(navController) {
                { channelId: String->
                    navController.navigate(Routes.player(channelId))
                }
            }
            PhoneUltraTab(homeViewModel = homeVm, onPlay = onPlay, onBack = goBack)
        } else {
            // Reached only when neither the TV nor the phone check holds.
            val onPlay = remember(navController) {
                { channelId: String->
                    navController.navigate(Routes.player(channelId))
                }
            }
            UltraScreen(onPlay = onPlay, onBack = goBack)
        }
    }
}
