package com.privonia.app.cast

// Широковещательный поиск EpicCast; при ошибке — пустая карта.
private suspend fun DlnaCast.epicMulticastOrEmpty(): Map<String, String> =
    runCatching { EpicSender.discover(context) }.getOrDefault(emptyMap())
