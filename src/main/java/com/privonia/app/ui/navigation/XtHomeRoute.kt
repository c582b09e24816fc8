/*
 * Picks the home screen for the current form factor and connects each screen's callbacks to
 * navigation on the shared NavHostController. The TV check runs before the phone check, so a
 * device matching both gets the TV screen, and any other device gets the default screen. Callbacks
 * that take an argument build their routes through Routes helpers, while the others navigate to
 * fixed route strings.
 */
package com.privonia.app.ui.navigation

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.common.isPhoneUi
import com.privonia.app.ui.common.isTvUi
import com.privonia.app.ui.home.HomeScreen
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.phone.PhoneHomeScreen
import com.privonia.app.ui.tv.TvHomeScreen

/**
 * Pantalla principal. Resuelve la pantalla según el factor de forma:
 * • TvHomeScreen    — TV.
 * • PhoneHomeScreen — teléfono, con HomeViewModel obtenido vía Hilt.
 * • HomeScreen      — ruta por defecto.
 *
 * En TV, el cierre de la app termina la Activity del contexto actual (si la hay).
 */
internal class XtHomeRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        when {
            isTvUi() -> {
                // The safe cast gives null when the composition's context is not an Activity, and
                // then the exit callback does nothing.
                val activity = LocalContext.current as? Activity
                // Arguments are positional, so their order must match TvHomeScreen's parameters.
                // The tab callback builds a legacy route from the tab's name.
                TvHomeScreen(
                    { navController.navigate(Routes.player(it)) },
                    { navController.navigate(Routes.detail(it)) },
                    { navController.navigate("live") },
                    { navController.navigate("live_adult") },
                    { navController.navigate("mundo") },
                    { navController.navigate("pluto") },
                    { navController.navigate("ultra") },
                    { tab: HomeTab -> navController.navigate(Routes.legacy(tab.name)) },
                    { activity?.finish() }
                )
            }
            isPhoneUi() -> {
                // The HomeViewModel is obtained through Hilt only in this phone branch.
                PhoneHomeScreen(
                    { navController.navigate(Routes.player(it)) },
                    { navController.navigate(Routes.detail(it)) },
                    hiltViewModel<HomeViewModel>()
                )
            }
            else -> {
                // The order here differs from the TV branch, with live before detail. No
                // adult-live, legacy-tab or exit callback is passed.
                HomeScreen(
                    { navController.navigate(Routes.player(it)) },
                    { navController.navigate("live") },
                    { navController.navigate(Routes.detail(it)) },
                    { navController.navigate("mundo") },
                    { navController.navigate("pluto") },
                    { navController.navigate("ultra") }
                )
            }
        }
    }
}
