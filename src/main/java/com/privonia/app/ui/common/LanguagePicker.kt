package com.privonia.app.ui.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.privonia.domain.i18n.AppLanguage

/** Shared language-picker option list: auto + the three shipped languages. The "auto"
 *  label is passed in so each screen can localize it. */
fun languageOptions(autoLabel: String): List<Pair<String, String>> = listOf(
    "auto" to autoLabel,
    "es" to "Español",
    "en" to "English",
    "ru" to "Русский",
)

/**
 * Persist [code] and recreate the host activity so Android re-resolves resources against
 * the new locale. A no-op re-tap of the current language does nothing.
 */
fun applyLanguage(context: Context, code: String) {
    // Without this check, re-tapping the current language would needlessly recreate the activity.
    if (AppLanguage.preference(context) == code) return
    // Saved before recreate so the new activity instance resolves resources against the new
    // language.
    AppLanguage.set(context, code)
    // Context has no recreate(); unwrap the ContextWrapper chain to the host Activity.
    var c = context
    // Stops at the first Activity or non-wrapper; with no Activity in the chain the choice stays
    // saved but nothing is recreated.
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    (c as? Activity)?.recreate()
}
