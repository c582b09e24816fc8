package com.privonia.app.ui.phone

/**
 * Ignores the item and always returns null for every input.
 */
object ChipNullLambda : (Any?) -> Nothing?
{
    override fun invoke(item: Any?) = null
}
