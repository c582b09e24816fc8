/*
 * Adapts the same set of captured query, keyboard, focus, view model and state holders to a
 * callback that receives an ActivityResult, so it can serve as an activity result handler.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class TvPanelsActivityResultLambda(
    private val queryState: MutableState<*>,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val viewModel: com.privonia.app.ui.home.HomeViewModel,
    private val pendingState: MutableState<*>,
    private val selectedState: MutableState<*>,
    private val resultState: State<*>
) :
        (androidx.activity.result.ActivityResult) -> kotlin.Unit {
    override fun invoke(result: androidx.activity.result.ActivityResult) {
        // The argument order matches handleActivityResult, with the incoming result appended last.
        // The keyboard controller may be null and is passed on unchanged.
        com.privonia.app.ui.tv.handleActivityResult(
                queryState,
                keyboardController,
                focusManager,
                viewModel,
                pendingState,
                selectedState,
                resultState,
                result
        )
    }
}
