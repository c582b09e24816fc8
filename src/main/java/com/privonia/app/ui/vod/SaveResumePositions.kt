package com.privonia.app.ui.vod

/**
 * Persiste la posición del VOD para retomar, como mucho una vez cada 5 s.
 */
internal suspend fun VodPlayerViewModel.saveResumePositions() {
    // Starting at 0 means the first qualifying tick always saves.
    var lastSaveMs = 0L
    player.progress.collect { progress ->
        val now = System.currentTimeMillis()
        // Solo con progreso válido, pasados los 5 s y a 5 s del último guardado.
        if (progressValid && progress.positionMs > 5_000L && now - lastSaveMs > 5_000L) {
            // Updated only when a save happens, so skipped ticks never push the 5 s window
            // forward.
            lastSaveMs = now
            resumeStore.save(resumeKey, progress.positionMs, progress.durationMs)
        }
    }
}
