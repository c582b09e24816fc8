/*
 * Holds one full set of login form arguments so the form can be drawn again from a later Composer
 * call. invoke passes every stored field unchanged, in declaration order, then the Composer and
 * Int it receives, to loginScreenLambda3Content. The two changed values are passed on exactly as
 * they were captured.
 */
package com.privonia.app.account

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Recomposition callback that re-runs the login form with its captured arguments.
 */
class LoginScreenLambda3(
    val modifier: Modifier,
    val wide: Boolean,
    val username: String,
    val onUsernameChange: (String) -> Unit,
    val password: String,
    val onPasswordChange: (String) -> Unit,
    val showPass: Boolean,
    val onTogglePass: () -> Unit,
    val userFocus: FocusRequester,
    val passFocus: FocusRequester,
    val loading: Boolean,
    val slow: Boolean,
    val error: String?,
    val submit: () -> Unit,
    val changed: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        loginScreenLambda3Content(modifier, wide, username, onUsernameChange, password, onPasswordChange, showPass, onTogglePass, userFocus, passFocus, loading, slow, error, submit, changed, changed1, p1, p2)
    }
}
