/*
 * Draws one category chip for a lazy list row: the item at the index is cast to String, given a
 * label, marked selected when it equals the active category, and given a remembered click action
 * that writes it into the shared category state.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.privonia.app.R

public class CategoryItemContent(
    private val items: List<*>,
    private val activeCategory: String,
    private val categoryDelegate: MutableState<String>,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c: String = items[index] as String;
        // The built-in filters get a localized label; other categories show their own name.
        val label: String;
        if (c == "Todos") {
            label = stringResource(R.string.phone_filter_all);
        } else if (c == "Favoritos") {
            label = stringResource(R.string.phone_section_favorites);
        } else {
            label = c;
        }
        val selected: Boolean = c == activeCategory;
        // Remembering by state and category keeps one action instance across recompositions until
        // either of them changes.
        val onClick: () -> Unit = remember(categoryDelegate, c) { CategoryChipAction(c, categoryDelegate) };
        PhoneChip(label = label, selected = selected, onClick = onClick);
    }
}
