package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.app.ui.common.ChannelGroup

/** Selects the given group unless it is already the selected one. */
internal class GroupIdUpdate(val g: ChannelGroup, val groupId: MutableState<Long?>) : () -> Unit {

    override fun invoke() {
        // Skips writing an equal id, so no needless state change happens.
        if (getGroupId(groupId) != g.id) {
            setGroupId(groupId, g.id)
        }
    }
}
