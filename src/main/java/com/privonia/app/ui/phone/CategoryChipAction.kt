package com.privonia.app.ui.phone

import androidx.compose.runtime.MutableState

// Selects the given chip as the active category.
internal class CategoryChipAction(
    private val chip: String,
    private val categoryDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Reassigning the chip that is already active leaves the selection unchanged.
        categoryDelegate.value = chip
    }
}
