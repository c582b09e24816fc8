/*
 * Shows the preferred-audio chips from audioOpts pairs, with the language code first and the label
 * second. A pick writes the code into the audio state and persists it under audio_pref.
 */
package com.privonia.app.ui.tv

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.domain.model.Langs

@Composable
fun LazyItemScope.TvSettingsAudioItem(
    audioOpts: List<Pair<String, String>>,
    firstFocus: FocusRequester,
    audio: MutableState<String>,
    p: SharedPreferences,
) {
    // The highlighted chip is the first option Langs.matches pairs with the stored code. With no
    // match, indexOfFirst gives -1, which is clamped to 0.
    TvSettingChips(
        label = stringResource(R.string.tv_pref_audio),
        hint = stringResource(R.string.tv_pref_audio_hint),
        options = audioOpts.map { it.second },
        selected = audioOpts.indexOfFirst { Langs.matches(it.first, audio.value) }
            .coerceAtLeast(0),
        firstFocus = firstFocus,
        onSelect = {
            audio.value = audioOpts[it].first
            p.edit().putString("audio_pref", audio.value).apply()
        },
    )
}
