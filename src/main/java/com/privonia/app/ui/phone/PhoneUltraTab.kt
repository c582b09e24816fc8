/*
 * Shows the Ultra channel tab by reading channel groups from UltraViewModel and passing them, with
 * the shared HomeViewModel, to PhoneStripTab under its own title.
 */
package com.privonia.app.ui.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.ultra.UltraViewModel

/** Ultra: sus canales por categoría, en el mini reproductor compartido. */
@Composable
fun PhoneUltraTab(
    homeViewModel: HomeViewModel,
    onPlay: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    model: UltraViewModel = hiltViewModel(),
) {
    // The three phoneLiveTabLambda values fill the fullscreenIcon, retryLabel and closeLabel slots
    // of PhoneStripTab.
    val groups by model.groups.collectAsStateWithLifecycle()
    PhoneStripTab(
        stringResource(R.string.phone_tab_ultra), groups, homeViewModel, onPlay, onBack,
        phoneLiveTabLambda1, phoneLiveTabLambda2, phoneLiveTabLambda3,
    )
}
