/*
 * Packs a callback, three boolean states, a focus requester and a mutable requester holder into a
 * no-argument function object. Calling it forwards all six captured values, unchanged and in
 * constructor order, to runFocusAction.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

class TvLiveFocusAction(
    private val function: () -> Unit,
    private val state: MutableState<Boolean>,
    private val state1: MutableState<Boolean>,
    private val requester: FocusRequester,
    private val state2: MutableState<FocusRequester>,
    private val state3: State<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        runFocusAction(function, state, state1, requester, state2, state3)
    }
}
