package com.privonia.app.cast

// Заполняем модели Cast тем, что удалось идентифицировать; остальным —
// общая надпись.
private suspend fun addMissingCastInfo(
    missing: List<String>,
    map: LinkedHashMap<String, Pair<String, Boolean>>,
) {
    // Overwrites any existing entry for these IPs; unidentified ones get the generic label.
    missing.forEach { ip -> map[ip] = CastV2.infoOf(ip) ?: ("Chromecast" to true) }
}
