/*
 * Shows subtitle-language chips from subOpts pairs of code and label, with no hint line. A pick
 * updates subs and saves the code under sub_pref.
 */
package com.privonia.app.ui.tv

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.privonia.app.R

@Composable
fun LazyItemScope.TvSettingsSubtitleItem(
    subOpts: List<Pair<String, String>>,
    subs: MutableState<String>,
    p: SharedPreferences,
) {
    // Unlike the audio row, this row matches codes by exact string equality. An unknown stored
    // code leaves the first chip highlighted.
    TvSettingChips(
        label = stringResource(R.string.tv_subtitles),
        hint = null,
        options = subOpts.map { it.second },
        selected = subOpts.indexOfFirst { it.first == subs.value }.coerceAtLeast(0),
        firstFocus = null,
        onSelect = {
            subs.value = subOpts[it].first
            p.edit().putString("sub_pref", subs.value).apply()
        },
    )
}
