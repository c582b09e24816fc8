/*
 * Captures the arguments of one login text field, such as its width, background value, focus
 * requester, keyboard settings and error flag, so the field can be drawn again later. invoke
 * forwards them unchanged, with the received Composer and Int, to loginScreenLambda8Content. The
 * optional trailing content may be null and is passed on as is.
 */
package com.privonia.app.account

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Recomposition callback that re-runs a login text field with its captured arguments.
 */
class LoginScreenLambda8(
    val value: String,
    val label: String,
    val onValueChange: (String) -> Unit,
    val width: Float,
    val background: Long,
    val enabled: Boolean,
    val focus: FocusRequester,
    val keyboardOptions: KeyboardOptions,
    val keyboardActions: KeyboardActions,
    val isError: Boolean,
    val trailing: Function2<Composer?, Int, Unit>?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        loginScreenLambda8Content(value, label, onValueChange, width, background, enabled, focus, keyboardOptions, keyboardActions, isError, trailing, changed, changed1, changed2, p1, p2)
    }
}
