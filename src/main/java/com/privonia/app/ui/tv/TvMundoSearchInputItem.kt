/*
 * Renders the search field as a lazy-list item: TvSearchInput shows the query from readQuery and
 * hands each edit to writeQuery, at full width and 54 dp tall.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R

internal class TvMundoSearchInputItem(
  private val query: MutableState<String>,
  private val keyboard: SoftwareKeyboardController?,
  private val channelFocus: FocusRequester,
) {
  /**
   * On exit the keyboard is hidden first, when a controller exists, then focus moves to the
   * channel requester; runCatching swallows any failure there.
   */
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
  ): Unit = TvSearchInput(value = readQuery(query), onValueChange = { v -> writeQuery(query, v) },
      placeholder = stringResource(R.string.tv_search_channel), onExit = { keyboard?.hide()
          runCatching { channelFocus.requestFocus() } }, modifier = Modifier.fillMaxWidth(),
      height = 54.dp, fontSize = 17.sp)
}
