package com.privonia.app.ui.navigation

import android.os.SystemClock
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privonia.app.account.AccountGate
import com.privonia.app.cast.EpicReceiver

/** Contenido raíz que compone MainActivity: la puerta de cuenta alrededor del grafo. */
@Composable
fun PrivoNiaApp() = AccountGate { XtNavGraph() }

/**
 * Grafo de navegación de la app: la pantalla de inicio, las secciones y los reproductores de vivo y VOD.
 */
@Composable
fun XtNavGraph() {
    val navController = rememberNavController()

    // Debounce del retroceso: se ignoran los BACK que llegan a menos de 500 ms del anterior.
    var lastBackAt by remember { mutableStateOf(0L) }
    val onBack: () -> Unit = {
        val now = SystemClock.uptimeMillis()
        if (now - lastBackAt > 500L && navController.previousBackStackEntry != null) {
            lastBackAt = now
            navController.popBackStack()
        }
    }

    // Mando a distancia: EpicReceiver emite a dónde saltar. Al llegar una petición se vacía el flujo para no
    // repetirla y se navega al reproductor de vivo o de VOD.
    val pending by EpicReceiver.requests.collectAsState()
    LaunchedEffect(pending) {
        val play = pending ?: return@LaunchedEffect
        // Setting the value to null re-runs this effect with null, which exits at the line above
        // without navigating.
        EpicReceiver.requests.value = null
        val route = when (play) {
            is EpicReceiver.RemotePlay.Live -> Routes.player(play.channelId)
            is EpicReceiver.RemotePlay.Vod -> Routes.vodPlayer(
                play.seriesId, play.programId.ifEmpty { "_" },
            )
        }
        // Reemplazar cualquier reproductor ya abierto en vez de apilar otro.
        while (
            navController.currentDestination?.route in setOf(
                "player/{channelId}", "vodplayer/{seriesId}/{programId}",
            ) &&
            navController.previousBackStackEntry != null
        ) {
            navController.popBackStack()
        }
        navController.navigate(route)
    }

    NavHost(
        navController = navController,
        startDestination = "home",
    ) {
        // Home and legacy get no onBack, so BACK there does not go through this debounce.
        composable("home") { homeScreen(navController) }
        composable(
            route = "legacy/{tab}",
            arguments = listOf(navArgument("tab") { type = NavType.StringType }),
        ) {
            legacyScreen(navController)
        }
        composable("live") { liveScreen(navController, onBack) }
        composable("live_adult") { liveAdultScreen(navController, onBack) }
        composable("mundo") { mundoScreen(navController, onBack) }
        composable("pluto") { plutoScreen(navController, onBack) }
        composable("ultra") { ultraScreen(navController, onBack) }
        composable(
            route = "player/{channelId}",
            arguments = listOf(navArgument("channelId") { type = NavType.StringType }),
        ) {
            playerScreen(onBack)
        }
        composable(
            route = "vodplayer/{seriesId}/{programId}",
            arguments = listOf(
                navArgument("seriesId") { type = NavType.StringType },
                navArgument("programId") { type = NavType.StringType },
            ),
        ) {
            vodPlayerScreen(navController, onBack)
        }
        composable(
            route = "detail/{contentId}",
            arguments = listOf(navArgument("contentId") { type = NavType.StringType }),
        ) {
            detailScreen(navController, onBack)
        }
    }
}

// Cuerpos de las rutas: cada uno compone su clase de ruta con la entrada que NavHost está mostrando
// (NavHost la da como LocalViewModelStoreOwner).
@Composable
private fun navEntry() = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
private fun AnimatedContentScope.homeScreen(nav: NavHostController) = XtHomeRoute(nav)(this, navEntry())

@Composable
private fun AnimatedContentScope.legacyScreen(nav: NavHostController) = HomeDestination(nav)(this, navEntry())

@Composable
private fun AnimatedContentScope.liveScreen(nav: NavHostController, onBack: () -> Unit) =
    XtNavLiveContent(nav, onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.liveAdultScreen(nav: NavHostController, onBack: () -> Unit) =
    XtNavLiveTvContent(nav, onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.mundoScreen(nav: NavHostController, onBack: () -> Unit) =
    XtNavMundoContent(nav, onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.plutoScreen(nav: NavHostController, onBack: () -> Unit) =
    XtNavPlutoContent(nav, onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.ultraScreen(nav: NavHostController, onBack: () -> Unit) =
    with(XtNavGraphContent(nav, onBack)) { invoke(navEntry()) }

@Composable
private fun AnimatedContentScope.playerScreen(onBack: () -> Unit) = XtLivePlayerRoute(onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.vodPlayerScreen(nav: NavHostController, onBack: () -> Unit) =
    XtVodPlayerRoute(nav, onBack)(this, navEntry())

@Composable
private fun AnimatedContentScope.detailScreen(nav: NavHostController, onBack: () -> Unit) =
    NavDetailContent(nav, onBack)(this, navEntry())
