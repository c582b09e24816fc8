/*
 * Selects the captured group by writing its id into groupId. For example, if groupId already holds
 * that id, nothing is written; if it holds null or another id, it is replaced.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.app.ui.common.ChannelGroup

internal class TvUltraKtGroupIdSelect(
    internal val group: ChannelGroup,
    internal val groupId: MutableState<Long?>
) : Function0<Unit> {
    override fun invoke() {
        val current = groupId.value
        val id = group.id
        if (current == null || current != id) {
            groupId.value = group.id
        }
    }
}
