/*
 * Sign-in screen. LoginScreen keeps the form state in remembered MutableStates and refuses empty
 * input in submit. It hands the request to loginSubmit in a coroutine, together with the state
 * holders it updates: loading, error and slow. LoginScreenForm bundles that state into form, which
 * is called with a Modifier in either layout. TV or screens at least 720 dp wide get a
 * side-by-side Row, and anything else gets a stacked Column. In both, LoginHeader comes first.
 * LoginForm takes its values and callbacks from the caller. LoginField wraps OutlinedTextField and
 * derives masking from the keyboard type.
 */
package com.privonia.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.common.isTvDevice
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.i18n.AppLanguage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen sign-in shown by [AccountGate] while signed out. [messageKey] is the (already
 * localized) reason the session ended, shown as the form's first error.
 */
@Composable
fun LoginScreen(messageKey: String?) {
    val ctx = LocalContext.current
    // Keyed on the context, so TV detection runs once per context and not on every recomposition.
    val tv = remember(ctx) { isTvDevice(ctx) }
    // Read from the current configuration, so rotating recomposes with the new width. An 800 dp
    // landscape tablet gets the row layout, while a 411 dp phone gets the column.
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    // This scope is cancelled when the screen leaves composition, which also cancels a login still
    // running.
    val scope = rememberCoroutineScope()
    val userState = remember { mutableStateOf("") }
    val passState = remember { mutableStateOf("") }
    // Keyed on messageKey: a new session-end reason replaces whatever error is showing. Otherwise
    // errors survive recomposition.
    val errorState = remember(messageKey) { mutableStateOf(messageKey) }
    val showPassState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val slowState = remember { mutableStateOf(false) }
    val userFocus = remember { FocusRequester() }
    val passFocus = remember { FocusRequester() }
    // Empty fields are refused here, before any request; a running login ignores further submits.
    val submit: () -> Unit = submit@{
        // Blocks a second request, for example IME Done followed by a button tap while the first
        // login runs.
        if (loadingState.value) return@submit
        // isBlank treats whitespace-only input such as "  " as empty, so it never reaches the
        // request.
        if (userState.value.isBlank() || passState.value.isBlank()) {
            errorState.value = AppLanguage.str(R.string.account_err_empty)
        } else {
            // Loading is set before launching, so a second submit in the same frame already hits
            // the guard. Clearing the error removes the previous message while the request runs.
            loadingState.value = true
            errorState.value = null
            // The state holders themselves are passed, not their values, so loginSubmit can change
            // loading, error and slow from the coroutine.
            scope.launch { loginSubmit(userState, passState, loadingState, errorState, slowState) }
        }
    }
    val form = LoginScreenForm(
        tv, wide, userState, passState, userFocus, passFocus, submit,
        errorState, showPassState, loadingState, slowState,
    )

    Box(
        Modifier.fillMaxSize().background(xtBackground).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        // TV always uses the row layout, whatever the width.
        if (tv || wide) {
            Row(
                Modifier.padding(48.dp),
                horizontalArrangement = Arrangement.spacedBy(64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header is capped at 420 dp, so a long title wraps instead of pushing the
                // form off screen.
                LoginHeader(tv, Modifier.widthIn(max = 420.dp), Alignment.Start)
                form(Modifier)
            }
        } else {
            Column(
                Modifier.padding(horizontal = 24.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LoginHeader(tv, Modifier, Alignment.CenterHorizontally)
                form(Modifier)
            }
        }
    }

    // On TV the D-pad starts on the user field once the screen is laid out.
    LaunchedEffect(tv) {
        // Keyed on tv, so the effect does nothing on non-TV devices and reruns only if tv changes.
        if (!tv) return@LaunchedEffect
        // The short delay lets the field attach its FocusRequester first. runCatching keeps a
        // request on an unattached requester from crashing.
        delay(150)
        runCatching { userFocus.requestFocus() }
    }
}

@Composable
private fun LoginHeader(tv: Boolean, modifier: Modifier, align: Alignment.Horizontal) {
    // Only Alignment.Start gives start-aligned text. Any other horizontal alignment centers it.
    val textAlign = if (align == Alignment.Start) TextAlign.Start else TextAlign.Center
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = align) {
        Text(stringResource(R.string.account_user_label), color = xtAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.account_title), color = xtText, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = textAlign)
        Text(stringResource(R.string.account_subtitle), color = xtText, fontSize = 17.sp, textAlign = textAlign)
        Text(stringResource(R.string.account_tagline), color = xtTextSecondary, fontSize = 15.sp, textAlign = textAlign)
        // D-pad hints only on TV, where typing needs OK on a field.
        if (tv) {
            Text(stringResource(R.string.account_hint_type), color = xtTextSecondary, fontSize = 14.sp)
            Text(stringResource(R.string.account_hint_move), color = xtTextSecondary, fontSize = 14.sp)
        }
    }
}

/** The sign-in form: user and password fields, the error, the enter button and the slow notice. */
@Composable
internal fun LoginForm(
    modifier: Modifier,
    wide: Boolean,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    showPass: Boolean,
    onTogglePass: () -> Unit,
    userFocus: FocusRequester,
    passFocus: FocusRequester,
    loading: Boolean,
    slow: Boolean,
    error: String?,
    submit: () -> Unit,
) {
    // The same width is applied to fields, error, button and notices, so the column lines up: 420
    // dp wide, 320 dp otherwise.
    val width = if (wide) 420.dp else 320.dp
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both fields are disabled while loading, so the input cannot change under a running
        // request. Either field shows the error outline whenever error is non-null.
        LoginField(
            username, stringResource(R.string.account_username), onUsernameChange, width, xtSurface2,
            !loading, userFocus,
            KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            KeyboardActions(onNext = { runCatching { passFocus.requestFocus() } }),
            error != null, null,
        )
        // The keyboard type carries the masking: Password hides the text, Text shows it.
        LoginField(
            password, stringResource(R.string.account_password), onPasswordChange, width, xtSurface2,
            !loading, passFocus,
            KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = if (showPass) KeyboardType.Text else KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            KeyboardActions(onDone = { submit() }),
            error != null,
        ) {
            // Flipping showPass switches the keyboard type to Text, which LoginField reads to drop
            // the masking.
            TextButton(onClick = onTogglePass) {
                Text(stringResource(if (showPass) R.string.account_hide else R.string.account_show), color = xtTextSecondary)
            }
        }
        // The error is drawn in the accent color and constrained to the form width, so long
        // messages wrap under the fields.
        if (error != null) {
            Text(error, color = xtAccent, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.width(width))
        }
        // Disabled while loading, in addition to the loading guard inside submit itself.
        Button(
            onClick = submit,
            enabled = !loading,
            modifier = Modifier.width(width),
            colors = ButtonDefaults.buttonColors(containerColor = xtAccent, contentColor = Color.White),
        ) {
            // The spinner sits before the label, and the label switches to its in-progress text at
            // the same time.
            if (loading) {
                CircularProgressIndicator(Modifier.padding(end = 8.dp).size(16.dp), color = Color.White, strokeWidth = 2.dp)
            }
            Text(stringResource(if (loading) R.string.account_entering else R.string.account_enter), fontSize = 16.sp)
        }
        // After 4 s without an answer: the server may be waking up.
        if (slow) {
            Text(stringResource(R.string.account_wakeup), color = xtTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.width(width))
        }
        // Shown in every state, below the button and any slow notice.
        Text(stringResource(R.string.account_no_account), color = xtTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.width(width))
    }
}

/** One login text field; a [KeyboardType.Password] field is masked. */
@Composable
private fun LoginField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    width: Dp,
    background: Color,
    enabled: Boolean,
    focus: FocusRequester,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    isError: Boolean,
    trailing: (@Composable () -> Unit)?,
) {
    // Masking is chosen from keyboardOptions: KeyboardType.Password gives dots, and any other type
    // shows plain text. The disabled container keeps the same background, so fields do not change
    // look while loading. singleLine makes Enter run the IME action instead of inserting a
    // newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.width(width).focusRequester(focus),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = trailing,
        isError = isError,
        visualTransformation = if (keyboardOptions.keyboardType == KeyboardType.Password) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = xtText,
            unfocusedTextColor = xtText,
            focusedContainerColor = background,
            unfocusedContainerColor = background,
            disabledContainerColor = background,
            focusedBorderColor = xtAccent,
            focusedLabelColor = xtAccent,
            cursorColor = xtAccent,
        ),
    )
}
