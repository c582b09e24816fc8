/*
 * Captures a channel group together with the screen's states, keyboard controller, focus requester
 * and open callback, then forwards all of them to groupItemsContent when the lazy list builds its
 * items. The class holds no logic of its own. The values are passed on in a fixed positional
 * order, so changing a constructor parameter also means changing that call.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.privonia.app.ui.common.ChannelGroup

/** Builds the list content for a channel group from the captured screen state. */
class GroupItemsContent(
    val group: ChannelGroup,
    val firstMutableState: MutableState<*>,
    val firstState: State<*>,
    val keyboard: SoftwareKeyboardController?,
    val focusRequester: FocusRequester,
    val secondMutableState: MutableState<*>,
    val onOpenChannel: Function1<*, *>,
    val thirdMutableState: MutableState<*>,
    val secondState: State<*>,
    val fourthMutableState: MutableState<*>,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // The list scope goes last, after the captured values, matching the parameter order of
        // groupItemsContent.
        return groupItemsContent(group, firstMutableState, firstState, keyboard, focusRequester, secondMutableState, onOpenChannel, thirdMutableState, secondState, fourthMutableState, listScope)
    }
}
