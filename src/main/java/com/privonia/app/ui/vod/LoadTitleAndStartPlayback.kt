package com.privonia.app.ui.vod

import com.privonia.app.cast.EpicReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carga el título de la pantalla, pide el nombre al portal en segundo plano
 * si el catálogo no lo trae y arranca la reproducción: toma un posible salto
 * preinformado de Casteo Épico; si no lo hay, restaura la posición guardada
 * (pidiendo continuar o empezar).
 */
internal suspend fun VodPlayerViewModel.loadTitleAndStartPlayback(scope: CoroutineScope) {
    // El título que muestra la pantalla sale del catálogo, antes de
    // reproducir. El detalle del portal se pide después, de fondo, desde
    // [itemFromPortal].
    baseTitle = vodCatalog.item(seriesId)?.name.orEmpty()
    title.value = baseTitle

    // Si el catálogo no trajo nombre, se resuelve desde el portal en
    // segundo plano, sin bloquear el arranque del stream.
    if (baseTitle.isBlank()) {
        scope.launch {
            // This runs after playback has started, and it replaces title only if it is still
            // blank, so a title set in the meantime is kept.
            itemFromPortal()?.name?.takeIf { it.isNotBlank() }?.let { name ->
                baseTitle = name
                if (title.value.isBlank()) title.value = name
            }
        }
    }

    // Castear a este receptor desde Épico dijo a dónde saltar; manda sobre
    // la posición guardada (arranca directo, sin preguntar).
    val castStart = EpicReceiver.takeVodStart(resumeKey)
    // A cast start skips the resume prompt entirely, even when a saved position exists.
    if (castStart != null) {
        launchPlay(castStart)
        return
    }
    val saved = resumeStore.positionOf(resumeKey)
    // A saved position of 5 s or less restarts from 0 without asking, matching the 5 s floor used
    // when saving.
    if (saved > 5_000L) {
        resumePrompt.value = saved    // pedir: continuar o desde el inicio
    } else {
        launchPlay(0L)
    }
}
