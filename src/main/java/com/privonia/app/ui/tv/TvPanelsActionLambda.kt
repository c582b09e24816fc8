/*
 * Bundles the query, keyboard, focus, view model and state holders into a callback with no
 * arguments. Each time it runs, it forwards all of them, in the same order, to handleTvAction.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class TvPanelsActionLambda(
    private val queryState: MutableState<*>,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val viewModel: com.privonia.app.ui.home.HomeViewModel,
    private val pendingState: MutableState<*>,
    private val selectedState: MutableState<*>,
    private val resultState: State<*>
) :
        () -> kotlin.Unit {
    override fun invoke() {
        // The state holders themselves are passed, not their values, so the handler reads whatever
        // they hold when the action fires.
        com.privonia.app.ui.tv.handleTvAction(
                queryState,
                keyboardController,
                focusManager,
                viewModel,
                pendingState,
                selectedState,
                resultState
        )
    }
}
