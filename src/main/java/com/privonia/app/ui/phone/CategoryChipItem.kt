/*
 * Turns a category string into a selectable chip for a lazy list. The invoke operator takes the
 * entry at index i and hands it to CategoryChip, whose select callback writes the chosen category
 * into the shared MutableState.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.privonia.app.R

/** Renders one category chip; the category name is translated when it matches a known sentinel. */
class CategoryChipItem(
    private val items: List<String>,
    private val activeCategory: String,
    private val categoryState: MutableState<String>
) {
    /**
     * i must be a valid index into items, or the list access throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) =
        CategoryChip(items[i], activeCategory) { categoryState.value = it }
}

@Composable
fun CategoryChip(category: String, activeCategory: String, onSelect: (String) -> Unit) {
    // Only these two exact strings get localized text, and any other category is shown as it is.
    val label = when (category) {
        "Todos" -> stringResource(R.string.phone_filter_all)
        "Favoritos" -> stringResource(R.string.phone_section_favorites)
        else -> category
    }
    // The comparison and the callback use the raw category, not the label, so selection does not
    // depend on the display language.
    PhoneChip(label, category == activeCategory) { onSelect(category) }
}
