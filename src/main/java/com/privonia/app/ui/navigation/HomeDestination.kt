/*
 * Serves the home route: it takes a Hilt HomeViewModel from the current ViewModelStoreOwner,
 * copies the route's tab argument into the view model's selectedTab, and passes HomeScreen the
 * view model plus remembered callbacks that each push a route on the NavHostController.
 */
package com.privonia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.privonia.app.ui.home.HomeScreen
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.home.HomeViewModel

/** Aplica el argumento `tab` en el ViewModel y construye las callbacks de navegacion. */
internal class HomeDestination(
    private val nav: NavHostController,
    ) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Fails with an error when the composition provides no ViewModelStoreOwner, rather than
        // calling hiltViewModel without one.
        val vm: HomeViewModel = hiltViewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        )
        // A missing argument becomes an empty string, which HomeTab.valueOf rejects inside
        // runCatching. The effect is keyed on this value, so it runs again only when the argument
        // changes, not on every recomposition.
        val tabArg = entry.arguments?.getString("tab").orEmpty()
        // Un valor de pestana desconocido o vacio se ignora
        LaunchedEffect(tabArg) { runCatching { vm.selectedTab.value = HomeTab.valueOf(tabArg) } }

        // Keying on nav keeps each lambda the same across recompositions; it is rebuilt only if
        // the controller changes.
        val onPlayer = remember(nav) { { id: String -> nav.navigate(Routes.player(id)) }}
        val onLive   = remember(nav) { { -> nav.navigate("live") }}
        val onDetail = remember(nav) { { id: String -> nav.navigate(Routes.detail(id)) }}
        val onMundo  = remember(nav) { { nav.navigate("mundo") }}
        val onPluto  = remember(nav) { { nav.navigate("pluto") }}
        val onUltra  = remember(nav) { { nav.navigate("ultra") }}

        HomeScreen(
            onPlayStream     = onPlayer,
            onLive           = onLive,
            onDetail         = onDetail,
            onMundo          = onMundo,
            onPluto          = onPluto,
            onUltra          = onUltra,
            viewModel        = vm,
        )
    }
}
