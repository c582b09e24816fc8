package com.privonia.app.cast

// Ранее встреченные адреса устройств.
private suspend fun DlnaCast.knownOnly(): List<String> =
    knownLocations()
