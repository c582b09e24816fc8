package com.privonia.app.cast

// Локейшены устройств по SSDP.
private suspend fun DlnaCast.ssdpMulticast(): List<String> =
    ssdpLocations()
