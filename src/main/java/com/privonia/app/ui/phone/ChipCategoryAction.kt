/*
 * Click handler object that writes its chip string into the shared category state when invoked.
 */
package com.privonia.app.ui.phone

import androidx.compose.runtime.MutableState

internal class ChipCategoryAction(
    private val chip: String,
    private val categoryDelegate: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        categoryDelegate.value = chip
    }
}
