/*
 * Shows the app-language chips built by languageOptions, with the automatic entry labelled from
 * language_auto. A pick passes that option's key to applyLanguage.
 */
package com.privonia.app.ui.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.app.ui.common.applyLanguage
import com.privonia.app.ui.common.languageOptions
import com.privonia.domain.i18n.AppLanguage

@Composable
fun LazyItemScope.TvSettingsLanguageItem(context: Context) {
    val langOpts = languageOptions(stringResource(R.string.language_auto))
    // The saved preference is read only once while this item stays in composition, so the
    // highlight does not follow later changes until the item is recomposed afresh.
    val currentLang = remember { AppLanguage.preference(context) }
    // An unmatched preference falls back to highlighting the first chip.
    TvSettingChips(
        label = stringResource(R.string.settings_language),
        hint = stringResource(R.string.settings_language_hint),
        options = langOpts.map { it.second },
        selected = langOpts.indexOfFirst { it.first == currentLang }
            .coerceAtLeast(0),
        firstFocus = null,
        onSelect = { idx -> applyLanguage(context, langOpts[idx].first) },
    )
}
