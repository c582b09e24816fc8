package com.privonia.app.cast

// Описываем найденные SSDP-локейшены по очереди; неописанные отбрасываем.
private suspend fun DlnaCast.describeLocations(
    locations: LinkedHashSet<String>,
): List<Pair<String, CastDevice>> = locations.mapNotNull { loc ->
    describe(loc)?.let { loc to it }
}
