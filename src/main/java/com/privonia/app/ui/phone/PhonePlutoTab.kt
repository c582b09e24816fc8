/*
 * Shows the Pluto channel tab by reading channel groups from PlutoViewModel and rendering them
 * with the shared PhoneStripTab layout, under its own title and with its own three composable
 * slots.
 */
package com.privonia.app.ui.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.pluto.PlutoViewModel

/** Pluto TV: sus canales por categoría, en el mini reproductor compartido. */
@Composable
fun PhonePlutoTab(
    vm: HomeViewModel,
    onPlay: (String) -> Unit,
    goBack: (() -> Unit)? = null,
    model: PlutoViewModel = hiltViewModel(),
) {
    // The three phonePlutoTabLambda values fill the fullscreenIcon, retryLabel and closeLabel
    // slots of PhoneStripTab.
    val groups by model.groups.collectAsStateWithLifecycle()
    PhoneStripTab(
        stringResource(R.string.phone_tab_pluto), groups, vm, onPlay, goBack,
        phonePlutoTabLambda1, phonePlutoTabLambda2, phonePlutoTabLambda3,
    )
}
