/*
 * Composes one chip of a lazy category list. The raw category string becomes a display label and
 * is compared with the active category. It is paired with a remembered callback that writes it
 * into the shared category state, and PhoneChip draws the result.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.privonia.app.R

// Renders one category chip; "Todos" and "Favoritos" are shown with localized labels.
class ChipItem(private val items: List<String>, private val activeCategory: String, private val category: MutableState<String>) : (LazyItemScope, Int, Composer, Int) -> Unit
{
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int)
    {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Change bits for scope (0x6) and index (0x30) are computed here only when the caller
        // passed none.
        var dirty = flags
        if ((dirty and 0x6) == 0)
        {
            dirty = dirty or if (composer.changed(scope))
                0x4
            else
                0x2
        }
        if ((dirty and 0x30) == 0)
        {
            dirty = dirty or if (composer.changed(index))
                0x20
            else
                0x10
        }
        val dirty2 = -1
        // Skipping needs masked flags of exactly 0x92 and a skipping composer; flags 0 give 0x12,
        // so the body runs.
        if ((dirty and 0x93) != 0x92 || !composer.skipping)
        {
            if (isTraceInProgress())
            {
                traceEventStart(-632812321, dirty, dirty2, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val str = this.items[index]
            composer.startReplaceGroup(521217687)
            // Other categories keep their raw string as the label.
            var label = str
            if (str == "Todos")
            {
                composer.startReplaceGroup(-1784299357)
                label = stringResource(R.string.phone_filter_all, composer, 0x0)
                composer.endReplaceGroup()
            }
            else if (str == "Favoritos")
            {
                composer.startReplaceGroup(-1784296758)
                label = stringResource(R.string.phone_section_favorites, composer, 0x0)
                composer.endReplaceGroup()
            }
            else
            {
                // This empty group gives each of the three branches its own distinct group.
                composer.startReplaceGroup(-1784294210)
                composer.endReplaceGroup()
            }
            // Active state compares the raw string, so the localized label has no effect on it.
            val active = str == this.activeCategory
            composer.startReplaceGroup(-1784290963)
            // Compared by equality, so the callback is rebuilt only on first composition or when
            // the category state or chip string changes.
            val changed = composer.changed(this.category) or composer.changed(str)
            var sliceType = composer.rememberedValue()
            if (changed || sliceType == Composer.Empty)
            {
                sliceType = ChipClick(str, this.category)
                composer.updateRememberedValue(sliceType)
            }
            val onClick = sliceType as () -> Unit
            composer.endReplaceGroup()
            PhoneChip(label, active, onClick, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress())
            {
                traceEventEnd()
                return
            }
        }
        else
        {
            composer.skipToGroupEnd()
        }
    }
}
