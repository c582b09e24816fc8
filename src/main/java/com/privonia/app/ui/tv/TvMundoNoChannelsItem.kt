/*
 * Renders the lazy-list item shown when no channel matches: a Text whose string resource takes the
 * current query from readQuery as its format argument, in xtTextSecondary at 16 sp with 16 dp
 * padding.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtTextSecondary

internal class TvMundoNoChannelsItem(
  private val query: MutableState<String>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ): Unit = Text(text = stringResource(R.string.tv_no_channels_with, readQuery(query)),
      color = xtTextSecondary, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
}
