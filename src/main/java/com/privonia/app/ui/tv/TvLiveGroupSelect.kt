/*
 * Selects the given group by writing its id into the shared group-id state.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState

import com.privonia.app.ui.common.ChannelGroup

internal class TvLiveGroupSelect(
    private val group: ChannelGroup,
    private val groupIdState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // Skips the write when this group is already the selected one.
        if (groupIdState.value != group.id) {
            groupIdState.value = group.id
        }
    }
}
