/*
 * Click handler that, when invoked, passes its captured chip text and filter state to
 * setPhoneHomeTabFilter.
 */
package com.privonia.app.ui.phone

import androidx.compose.runtime.MutableState

/**
 * Lambda local: setPhoneHomeTabFilter(filter, chip)
 */
internal class ChipFilterClick(
    private val chip: String,
    private val filter: MutableState<String>,
) : () -> Unit {

    override fun invoke(): Unit = setPhoneHomeTabFilter(
        filter,
        chip,
    )
}
