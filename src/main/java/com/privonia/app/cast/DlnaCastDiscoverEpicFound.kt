package com.privonia.app.cast

// Имена EpicCast для адресов, у которых имени ещё нет.
private suspend fun namesFor(addrs: List<String>): Map<String, String> =
    EpicSender.names(addrs)
