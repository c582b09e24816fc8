/*
 * Shows TV interface-scale chips from TvUiScale.OPTIONS, highlighted from the TvUiScale.index flow
 * collected with lifecycle awareness. A pick calls TvUiScale.set with the index.
 */
package com.privonia.app.ui.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R

@Composable
fun LazyItemScope.TvSettingsUiSizeItem(context: Context) {
    val uiScaleIdx by TvUiScale.index.collectAsStateWithLifecycle()
    TvSettingChips(
        label = stringResource(R.string.settings_ui_size),
        hint = stringResource(R.string.settings_ui_size_hint),
        options = TvUiScale.OPTIONS.map { "${(it * 100).toInt()}%" },
        selected = uiScaleIdx.coerceAtLeast(0),
        firstFocus = null,
        onSelect = { TvUiScale.set(context, it) },
    )
}
