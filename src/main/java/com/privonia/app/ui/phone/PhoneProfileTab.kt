/*
 * Shows the profile screen as one scrolling column: a first item, the account card, the favorites
 * section and a settings block with the adult-content switch. Favorites and the adult state are
 * read from HomeViewModel flows, and the favorites callbacks go to PhoneProfileTabContent. Turning
 * the switch on opens a PIN dialog, which asks the user to create the PIN or enter it depending on
 * parentalCodeSet. The view model decides whether a PIN is accepted, and the dialog stays open
 * until it is accepted or dismissed.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.account.AccountCard
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary

/**
 * Perfil: cuenta, favoritos y ajustes. El contenido para adultos se activa con el PIN (la primera
 * vez lo crea); desactivarlo no lo pide.
 */
@Composable
fun PhoneProfileTab(
    viewModel: HomeViewModel,
    onVodDetail: (String) -> Unit,
    onPlayChannel: (String) -> Unit,
) {
    val liveFavorites by viewModel.liveFavorites.collectAsStateWithLifecycle()
    val vodFavorites by viewModel.vodFavorites.collectAsStateWithLifecycle()
    val adultOn by viewModel.adultEnabled.collectAsStateWithLifecycle()
    val codeSet by viewModel.parentalCodeSet.collectAsStateWithLifecycle()
    // asking controls whether the PIN dialog is shown. Plain remember is used, so an open dialog
    // does not survive recreation.
    var asking by remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The content of the first list item is phoneProfileTabLambda1, passed as is.
        item(content = phoneProfileTabLambda1)
        item { Column(Modifier.padding(horizontal = 16.dp)) { AccountCard() } }
        item { PhoneProfileTabContent(liveFavorites, vodFavorites, onPlayChannel, onVodDetail) }
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PhoneSectionHeader(stringResource(R.string.phone_settings))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.phone_adult_content), color = XtText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.phone_adult_content_hint), color = XtTextSecondary, fontSize = 12.sp)
                    }
                    // The switch shows adultOn from the view model and never keeps a value of its
                    // own. Turning it on only opens the dialog, so it stays off until
                    // setAdultEnabled accepts a PIN. Turning it off calls setAdultEnabled(false,
                    // "") at once without asking for the PIN.
                    Switch(adultOn, { on ->
                        if (on) asking = true
                        else viewModel.setAdultEnabled(false, "")
                    }, colors = SwitchDefaults.colors(checkedTrackColor = XtAccent))
                }
            }
        }
    }
    // code and wrong are remembered inside this if block. When the dialog closes they leave the
    // composition, so each new dialog starts with an empty field and no error.
    if (asking) {
        var code by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        // The confirm button passes the typed code to setAdultEnabled(true, code) and uses its
        // Boolean result: true closes the dialog, false shows the wrong-PIN text. Dismissing by
        // any other route changes nothing.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(stringResource(if (codeSet) R.string.phone_pin_enter_title else R.string.phone_pin_create_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (codeSet) R.string.phone_pin_enter_message else R.string.phone_pin_create_message))
                    // Each edit also clears wrong, so the error text disappears as soon as the
                    // user types again. The NumberPassword type only chooses the on-screen
                    // keyboard, and the transformation masks the characters.
                    OutlinedTextField(
                        code, { code = it; wrong = false }, singleLine = true,
                        label = { Text(stringResource(R.string.phone_pin_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    if (wrong) Text(stringResource(R.string.phone_pin_wrong), color = XtAccent)
                }
            },
            confirmButton = {
                TextButton(onClick = { if (viewModel.setAdultEnabled(true, code)) asking = false else wrong = true }, content = phoneProfileTabLambda2)
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(stringResource(R.string.phone_cancel)) } },
        )
    }
}
