/*
 * Football screen state: loading flag, matches, and an optional error.
 */
package com.privonia.app.ui.futbol

import com.privonia.data.futbol.MatchEvent

data class FutbolUiState(
    val loading: Boolean = true,
    val matches: List<MatchEvent> = emptyList(),
    val error: String? = null,
)
