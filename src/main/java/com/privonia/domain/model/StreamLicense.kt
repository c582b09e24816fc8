package com.privonia.domain.model

/**
 * Licencia de un stream: el token que se presenta, su vencimiento y lo
 * necesario para pedir una nueva.
 */
data class StreamLicense(
    val playCode: String,
    val mediaCode: String,
    val token: String,
    val expiredEpochSec: Long,
    val tag: String = "free",
    val scheme: String = "md5-01",
    val appId: String = "magmob",
) {
    /** Vencida según el reloj del sistema. */
    val isExpired: Boolean get() = expiredEpochSec < System.currentTimeMillis() / 1000
}
