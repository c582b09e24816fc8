package com.privonia.domain.model

/**
 * Último stream reproducido (canal EN VIVO o VOD/serie).
 * En memoria: vive mientras el proceso siga vivo.
 */
sealed interface NowPlaying {
    data class Live(val channelId: String, val name: String) : NowPlaying
    data class Vod(val seriesId: String, val programId: String, val title: String) : NowPlaying

    companion object {
        /**
         * Volatile makes a write on one thread visible to readers on others. It starts null.
         */
        @Volatile var current: NowPlaying? = null
    }
}
