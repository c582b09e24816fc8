/*
 * Lazy list item telling the user that no channel matched the current search text.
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

/** Message shown when no channel matches the current query. */
internal class NoChannelsItem(val query: MutableState<String>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The query is read through getQuery and formatted into the tv_no_channels_with string
        // resource. The message is drawn with 16 dp padding in the secondary text color at 16 sp.
        Text(
            text = stringResource(R.string.tv_no_channels_with, getQuery(query)),
            modifier = Modifier.padding(16.dp),
            color = xtTextSecondary,
            fontSize = 16.sp,
        )
    }
}
