package com.privonia.data.seed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Canal de la semilla de datos, con su token de acceso y la fecha de expiración en segundos epoch.
 */
@Serializable
data class SeedChannel(
    @SerialName("canal")       val name: String,
    @SerialName("numero")      val number: Int,
    @SerialName("media_code")  val mediaCode: String,
    val token: String,
    @SerialName("expira")      val expiredEpochSec: Long,
    val playCode: String = "",
    @SerialName("logo")        val logoUrl: String? = null
)
