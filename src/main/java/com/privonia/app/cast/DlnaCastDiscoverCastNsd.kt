package com.privonia.app.cast

// Поиск Cast-устройств через NSD; при ошибке — пустая карта.
private suspend fun DlnaCast.discoverNsdOrEmpty(): Map<String, Pair<String, Boolean>> =
    runCatching { CastV2.discoverNsd(context) }.getOrDefault(emptyMap())
