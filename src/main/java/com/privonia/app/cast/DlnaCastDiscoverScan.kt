package com.privonia.app.cast

// ARP-скан сети; при ошибке — пустой результат.
private suspend fun scanOrEmpty(): NetScan.Result =
    runCatching { NetScan.scan() }
        .getOrElse { NetScan.Result(emptyList(), emptyList()) }
