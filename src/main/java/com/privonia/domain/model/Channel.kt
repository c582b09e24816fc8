/*
 * Channel value holder; logoUrl and group default to null, license required.
 */
package com.privonia.domain.model

data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val logoUrl: String? = null,
    val group: String? = null,
    val license: StreamLicense,
)
