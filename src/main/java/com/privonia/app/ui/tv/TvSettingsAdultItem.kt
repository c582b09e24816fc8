/*
 * Shows the adult-content setting as two chips, hidden at index 0 and visible at index 1, with the
 * highlight taken from adultOn. Hiding goes straight to the view model, while showing only sets
 * askPin and leaves the change to whatever reacts to that flag.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel

@Composable
fun LazyItemScope.TvSettingsAdultItem(
    adultOn: State<Boolean>,
    askPin: MutableState<Boolean>,
    vm: HomeViewModel,
) {
    TvSettingChips(
        label = stringResource(R.string.tv_adult_content),
        hint = stringResource(R.string.tv_adult_hint),
        options = listOf(stringResource(R.string.tv_hidden), stringResource(R.string.tv_visible)),
        selected = if (adultOn.value) 1 else 0,
        firstFocus = null,
        onSelect = {
            when {
                // Index 0 disables with an empty PIN. Picking visible while already on matches no
                // branch and does nothing.
                it == 0 -> vm.setAdultEnabled(false, "")
                // Turning adult content on goes through the PIN prompt
                !adultOn.value -> askPin.value = true
            }
        },
    )
}
