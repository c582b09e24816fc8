/*
 * Binds one fixed value to onPick, giving a no-argument callback.
 */
package com.privonia.app.ui.tv

internal class TvOptionPick(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onPick(value)
}
