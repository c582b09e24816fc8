/*
 * Shows a logout button only while the account session is active and composes nothing otherwise,
 * so the settings screen can include it without checking the state itself.
 */
package com.privonia.app.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.theme.xtAccent

/**
 * Fragmento de acceso a Xuper Play para SettingsScreen: botón "Cerrar sesión"
 * visible con la cuenta activa.
 */
@Composable
fun AccountSettingsRows() {
    val state by AccountSession.state.collectAsStateWithLifecycle()

    // Re-evaluated on every state emission, so the button is removed whenever the session leaves
    // Active.
    if (state !is AccountSession.State.Active) return

    // The tap calls logout directly, with no confirmation step here.
    TextButton(onClick = { AccountSession.logout() }) {
        Text(
            stringResource(R.string.account_logout),
            color = xtAccent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
