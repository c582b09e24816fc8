package com.privonia.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtBackground

private val TV_RAIL_COLLAPSED = 76.dp
private val RAIL_PAD = 24.dp

/**
 * Pantalla principal de Android TV: rail lateral, panel de la sección activa, buscador
 * de cabecera y diálogo de confirmación de salida.
 */
@Composable
fun TvHomeScreen(
    onOpenChannel: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenLive: () -> Unit,
    onOpenAdult: () -> Unit,
    onOpenMundo: () -> Unit,
    onOpenPluto: () -> Unit,
    onOpenUltra: () -> Unit,
    onOpenLegacy: (HomeTab) -> Unit,
    onExit: () -> Unit,
    model: HomeViewModel = hiltViewModel(),
) {
    // Saveable, so the section survives recreation, while rail focus and the exit prompt start
    // over.
    var dest by rememberSaveable { mutableStateOf(TvDest.INICIO) }
    var railFocused by remember { mutableStateOf(false) }
    var askExit by remember { mutableStateOf(false) }
    val railFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }

    // Al volver al primer plano se recarga el home y se consume el aviso pendiente.
    var focusPending by remember { mutableStateOf(false) }
    // loadHome runs on every resume, the first one included.
    LifecycleResumeEffect(Unit) {
        model.loadHome()
        if (focusPending) {
            focusPending = false
        }
        onPauseOrDispose { }
    }

    // Atrás en la raíz: si el foco no está en el rail, llevarlo al rail; si se está en otra
    // sección, volver a Inicio; si no, confirmar la salida.
    fun handleBack() {
        when {
            // requestFocus throws if the requester is not attached to a composed node, so a
            // failure is swallowed and focus stays where it is.
            !railFocused -> runCatching { railFocus.requestFocus() }
            dest != TvDest.INICIO -> dest = TvDest.INICIO
            else -> askExit = true
        }
    }

    BackHandler {
        handleBack()
    }

    // Al salir de la sección de Fútbol, detener lo que se esté reproduciendo en ella.
    LaunchedEffect(dest) {
        // This also runs on first composition, so stopFutbol is called once at start unless the
        // destination is FUTBOL.
        if (dest != TvDest.FUTBOL) model.stopFutbol()
    }

    // Si se desactiva contenido para adultos, no dejar al usuario en la sección prohibida.
    val adultOn by model.adultEnabled.collectAsStateWithLifecycle()
    LaunchedEffect(adultOn) {
        // This also runs on first composition, so a restored ADULT destination is reset when adult
        // content is off.
        if (!adultOn && dest == TvDest.ADULT) dest = TvDest.INICIO
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(XtBackground)
            // Atrás de TV (KEYCODE_BACK) se intercepta aquí mientras no haya diálogo de salida.
            .onPreviewKeyEvent {
                // While the exit dialog is open this returns false, so Back reaches the dialog
                // instead. Otherwise both KeyDown and KeyUp are consumed so nothing else sees the
                // press, and handleBack runs once per press, on KeyUp.
                if (it.key == Key.Back && !askExit) {
                    // Consumir KeyDown y KeyUp; actuar solo una vez, en KeyUp.
                    if (it.type == KeyEventType.KeyUp) {
                        handleBack()
                    }
                    true
                } else false
            },
    ) {
        // Panel de contenido.
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = TV_RAIL_COLLAPSED) // deja sitio al rail colapsado (anclado aparte)
        ) {
            // Contenido según la sección. Las secciones con retícula propia la abren;
            // Buscar/Favoritos/Fútbol/Ajustes son siempre el panel de su sección.
            val plat = dest.section
            // The four fixed destinations are tested before the section, so they always get their
            // own panel. Only the rest fall through to home content or a section grid.
            when {
                dest == TvDest.SEARCH ->
                    TvSearchPanel(model, contentFocus, onOpenDetail, onOpenChannel)
                dest == TvDest.FAVORITES ->
                    TvFavoritesPanel(model, contentFocus, onOpenChannel, onOpenDetail)
                dest == TvDest.FUTBOL ->
                    TvFutbolPanel(model, contentFocus, onOpenChannel)
                dest == TvDest.SETTINGS ->
                    TvSettingsPanel(model, contentFocus)
                plat == null -> TvHomeContent(model, contentFocus, onOpenChannel, onOpenDetail)
                else -> TvSectionGrid(plat, model, contentFocus, onOpenDetail)
            }

            // Buscador compacto fijo arriba a la derecha, en Inicio y en las secciones con retícula.
            if (dest == TvDest.INICIO || plat != null) {
                TvHeaderSearch(
                    onSubmit = { q ->
                        model.stopPreview()
                        model.tvPendingQuery.value = q
                        dest = TvDest.SEARCH
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = TvSafe.vertical, end = TvSafe.horizontal),
                )
            }

        }

        // Rail lateral en capa superior ('zIndex(1f)'); se expande mientras tiene el foco.
        TvRail(
            modifier = Modifier.zIndex(1f),
            dest = dest,
            adultEnabled = adultOn,
            expanded = railFocused,
            focusRequester = railFocus,
            onFocusRail = { railFocused = it },
            onSelect = { item ->
                when (item) {
                    // Vivo/Adulto/Mundo/Pluto/Ultra abren su propia pantalla; el resto cambia de sección.
                    TvDest.LIVE -> onOpenLive()
                    // These open other screens without changing dest, so the same section shows on
                    // return.
                    TvDest.ADULT -> onOpenAdult()
                    TvDest.MUNDO -> onOpenMundo()
                    TvDest.PLUTO -> onOpenPluto()
                    TvDest.ULTRA -> onOpenUltra()
                    else -> {
                        model.stopPreview()
                        dest = item
                        // The new section's panel may not be composed yet when contentFocus is
                        // requested, so a failed request is ignored.
                        runCatching { contentFocus.requestFocus() }
                    }
                }
            },
        )
    }

    if (askExit) {
        TvConfirmDialog(
            title = stringResource(R.string.tv_exit_title),
            confirmLabel = stringResource(R.string.tv_exit),
            dismissLabel = stringResource(R.string.tv_cancel),
            onConfirm = onExit,
            onDismiss = { askExit = false },
        )
    }
}

// Desplaza lo enfocado hasta el centro del contenedor.
private val CenterBringIntoView = object : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // Negative values scroll toward the start. For offset 300, size 200 and container 1000:
        // 300 + 100 - 500 = -100, which puts the item's centre at 500, the middle of the
        // container.
        return offset + size / 2f - containerSize / 2f
    }
}
