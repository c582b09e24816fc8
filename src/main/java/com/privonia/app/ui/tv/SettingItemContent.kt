/*
 * Draws one setting choice as a rounded pill in a lazy list. The index picks the label. The entry
 * at selectedIndex gets the accent background and semibold text, while the others use the
 * secondary surface. Pressing any entry passes its index to onSelect.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText

private class SettingItemContent(
  private val items: List<String>,
  private val selectedIndex: Int,
  private val focus: FocusRequester?,
  private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope, i: Int): Unit = scope.run {
                val s = items[i]
                val selected = i == selectedIndex
                // The cast types the var as the Modifier interface rather than its companion, so
                // it can hold the chained result below.
                var settingModifier = Modifier as Modifier
                // Only the selected entry takes the requester, so focusing it lands on the current
                // choice. With a null requester or an out-of-range selectedIndex, no entry is
                // attached.
                if (focus != null && selected) settingModifier = settingModifier.focusRequester(focus)
                // Background comes before padding, so the 22 by 10 dp inset is filled with the
                // pill color.
                Box(
                    modifier =
                      settingModifier
                        .tvFocusable(cornerRadius = 22.dp, focusScale = 1.08f, Color.White) { onSelect(i) }
                        .clip(RoundedCornerShape(22.dp))
                        .background(if (selected) xtAccent else xtSurface2)
                        .padding(horizontal = 22.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                  Text(
                      text = s,
                      color = xtText,
                      fontSize = 17.sp,
                      fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                  )
                }
  }
}
