package com.privonia.domain.model

/**
 * Datos que necesita el reproductor para un stream.
 *
 * @param hostOverrides resoluciones de host a aplicar a mano.
 * @param episodeNumber número de episodio; 0 por defecto.
 * @param audioLangs idiomas de pista de audio que ofrece el stream.
 *   Vacío = no conocido.
 * @param stitchUrls URLs de partes a concatenar; vacío si no hay.
 */
data class StreamInfo(
    val channelId: String,
    val playlistUrl: String,
    val headers: Map<String, String>,
    val hostOverrides: Map<String, String> = emptyMap(),
    val subtitles: List<SubtitleTrack> = emptyList(),
    val episodeNumber: Int = 0,
    val audioLangs: List<String> = emptyList(),
    val stitchUrls: List<String> = emptyList(),
)
