/*
 * Renders one lazy-list item: padded text in the secondary color, built from the
 * tv_no_channels_with resource with the current query as its format argument.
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

internal class TvUltraKtEmptyMessageItem(
    internal val query: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Text(
            text = stringResource(R.string.tv_no_channels_with, query.value),
            modifier = Modifier.padding(16.dp),
            color = xtTextSecondary,
            fontSize = 16.sp
        )
    }
}
