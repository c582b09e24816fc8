/*
 * Selects a group by writing its id through writeGroupId, skipping the write when readGroupId
 * already returns that id.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.app.ui.common.ChannelGroup

internal class TvMundoGroupSelect(
  private val group: ChannelGroup,
  private val groupId: MutableState<Long?>,
) : () -> Unit {
  override fun invoke(): Unit {
    if (readGroupId(groupId) != group.id) {
        writeGroupId(groupId, group.id)
      }
  }
}
