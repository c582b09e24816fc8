/*
 * Composes one row of a lazy channel list. It takes the channel at the given index, looks up its
 * group text by id, and marks it current by comparing ids with the playing-channel state. A
 * remembered click callback goes with these values to PhoneChannelRow. Flag checks first decide
 * whether the row can be skipped.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

// Renders one channel row, highlighted when it is the channel currently playing.
class ChannelItem(private val items: List<Channel>, private val groupOf: Map<String, String>, private val viewModel: HomeViewModel, private val current: State<Channel?>) : (LazyItemScope, Int, Composer, Int) -> Unit
{
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int)
    {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 0x6 track scope and bits 0x30 track index; when the caller left them zero, the
        // composer is asked whether each argument changed.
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
        // With flags 0 and nothing changed, dirty becomes 0x12, and 0x12 masked differs from 0x92,
        // so the body runs. Skipping needs exactly 0x92 and a skipping composer.
        if ((dirty and 0x93) != 0x92 || !composer.skipping)
        {
            if (isTraceInProgress())
            {
                traceEventStart(-632812321, dirty, dirty2, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val channel = this.items[index]
            composer.startReplaceGroup(523033667)
            // Null when the channel id has no entry in the group map.
            val str = this.groupOf[channel.id]
            val id = channel.id
            val currentChannel = this.current.value
            // False while nothing is playing, since a non-null id never equals null.
            val isCurrent = id == currentChannel?.id
            composer.startReplaceGroup(-1784237180)
            // The callback is rebuilt only on first composition or when the view model or channel
            // instance differs, so otherwise the row keeps the same lambda.
            val changed = composer.changedInstance(this.viewModel) or composer.changedInstance(channel)
            var sliceType2 = composer.rememberedValue()
            if (changed || sliceType2 == Composer.Empty)
            {
                sliceType2 = ChannelClick(this.viewModel, channel)
                composer.updateRememberedValue(sliceType2)
            }
            val onClick = sliceType2 as () -> Unit
            composer.endReplaceGroup()
            PhoneChannelRow(channel, str, isCurrent, onClick, composer, 0x0)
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
