/*
 * Captures a close callback, several MutableState and State holders, a FocusRequester and the
 * VodPlayerViewModel as a no-argument function. Calling it forwards them all to
 * tvVodPlayerScreenLambda16 and returns the result.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.privonia.app.ui.vod.VodPlayerViewModel

class TvVodPlayerScreenLambda16(
    private val onClose: Function0<*>,
    private val showMenu: MutableState<*>,
    private val showOptions: MutableState<*>,
    private val focusRequester: FocusRequester,
    private val focused: MutableState<*>,
    private val viewModel: VodPlayerViewModel,
    private val paused: MutableState<*>,
    private val progress: State<*>,
    private val duration: State<*>,
    private val position: State<*>
) : Function0<Any> {
    /**
     * The state holders themselves are passed, not their values, so the callee sees whatever they
     * contain at call time.
     */
    override fun invoke(): Any {
        return tvVodPlayerScreenLambda16(
            onClose = onClose,
            showMenu = showMenu,
            showOptions = showOptions,
            focusRequester = focusRequester,
            focused = focused,
            viewModel = viewModel,
            paused = paused,
            progress = progress,
            duration = duration,
            position = position
        )
    }
}
