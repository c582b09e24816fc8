package com.privonia.app.ui.phone

import androidx.compose.runtime.MutableState

// Selects the clicked chip as the active category.
class ChipClick(private val chip: String, private val category: MutableState<String>) : () -> Unit
{
    // Writing the state recomposes every reader of the category.
    override fun invoke()
    {
        this.category.value = this.chip
    }
}
