/*
 * Immutable channel record holding name, quality and stream id, compared and hashed by value.
 */
package com.privonia.data.futbol

data class MatchChannel(
    val name: String,
    val quality: String,
    val streamId: String
)
