package com.privonia.app.ui.vod

import android.util.Log
import com.privonia.data.session.LogShipper

/**
 * Recibe los errores de reproducción. Antes de mostrar el error intenta una
 * única recuperación automática ([retryOnce]).
 */
internal suspend fun VodPlayerViewModel.watchPlaybackErrors() {
    // A null message matches neither branch and is ignored.
    player.playbackError.collect { message ->
        if (message != null && !ownsPlayback) {
            // Error heredado de una reproducción anterior: se descarta.
            Log.i("RangerStream", "vod: error heredado ignorado '$message'")
            // The stale error is cleared so it is not left pending in the player.
            player.clearError()
        } else if (message != null) {
            Log.i("RangerStream", "vod: error del player '$message'")
            // Si el reintento se hace cargo, el error no se muestra.
            if (!retryOnce(lastStartAtMs)) {
                error.value = message
                // Al fallar se envía el log para su análisis.
                LogShipper.ship(appContext, "error-player-vod")
            }
        }
    }
}
