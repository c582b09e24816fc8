package com.privonia.app.ui.futbol

import androidx.compose.runtime.MutableState
import com.privonia.data.futbol.MatchEvent

/** Expande/colapsa un partido (un solo expandido a la vez). */
private class ExpandToggle(
    private val isOpen: Boolean,
    private val match: MatchEvent,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Closing clears the key and opening replaces it, so one title stays open.
        expanded.value = if (isOpen) null else match.title
    }
}
