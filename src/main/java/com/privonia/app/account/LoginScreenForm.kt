/*
 * Turns the login screen's mutable state holders into the plain values and callbacks that
 * LoginForm takes. On each composition it reads the current username, password, visibility,
 * loading, slow and error values. Remembered lambdas write edits back into those same state
 * objects, so LoginForm never touches the state directly. Editing either field also clears
 * errorState, so a message from a failed submit disappears once the user types.
 */
package com.privonia.app.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import java.util.Locale

/**
 * Form content of the login screen: wires the captured screen state into [LoginForm].
 */
internal class LoginScreenForm(
    private val tv: Boolean,
    private val wide: Boolean,
    private val userState: androidx.compose.runtime.MutableState<String>,
    private val passState: androidx.compose.runtime.MutableState<String>,
    private val userFocus: FocusRequester,
    private val passFocus: FocusRequester,
    private val submit: () -> Unit,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val showPassState: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val slowState: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(mod: Modifier) {
        // A TV or a wide window both get the wide layout; the narrow one is used only when both
        // are false.
        val wideLayout: Boolean = tv || wide
        val username: String = userState.value
        // Usernames are stored trimmed and lower-cased; editing clears any previous error.
        val onUsernameChange: (String) -> Unit = remember(userState) {
            { value: String ->
                val sanitized: String = value.trim().lowercase(Locale.ROOT)
                // For example, typing " Bob " stores "bob"; the Locale.ROOT on the line above
                // keeps that mapping the same whatever the device language.
                userState.value = sanitized
                errorState.value = null
            }
        }
        val password: String = passState.value
        // Keyed on passState so the lambda is rebuilt only when a different state object arrives;
        // the password is stored exactly as typed, spaces and case kept.
        val onPasswordChange: (String) -> Unit = remember(passState) {
            { value: String ->
                passState.value = value
                errorState.value = null
            }
        }
        val showPass: Boolean = showPassState.value
        val onTogglePass: () -> Unit = remember {
            {
                // Each call flips the stored flag, so two toggles return it to where it started.
                showPassState.value = !showPassState.value
            }
        }
        // The loading, slow and error states are read here during composition, so a change to any
        // of them recomposes this form.
        LoginForm(
            mod, wideLayout, username, onUsernameChange, password, onPasswordChange, showPass, onTogglePass,
            userFocus, passFocus, loadingState.value, slowState.value, errorState.value, submit
        )
    }
}
