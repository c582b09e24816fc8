/*
 * Renders one category chip for a lazy list index, marked active when its string equals the
 * current category; a click writes that string into the shared state.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.privonia.app.R

class ChipItemContent(
    private val items: List<Any?>,
    private val activeCategory: String,
    private val categoryDelegate: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index] as String
        // Only the two fixed category keys are swapped for localized text; any other category is
        // shown as its raw string.
        val label = when (cat) {
            "Todos" -> stringResource(R.string.phone_filter_all)
            "Favoritos" -> stringResource(R.string.phone_section_favorites)
            else -> cat
        }
        val active = cat == activeCategory
        val onClick = remember(categoryDelegate, cat) { ChipCategoryAction(cat, categoryDelegate) }
        PhoneChip(label, active, onClick)
    }
}
