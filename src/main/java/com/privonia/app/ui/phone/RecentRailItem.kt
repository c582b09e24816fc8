/*
 * Builds the continue-watching section as a lazy list item: a padded column with a section header
 * above the recents rail. Play goes to the supplied callback, and removal goes to the view model
 * through RemoveRecentRef.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem

/**
 * Lambda local: @Composable LazyItemScope.Column(...)
 */
@Composable
internal fun LazyItemScope.RecentRailItem(
    onPlayRecent: (RecentItem) -> Unit,
    viewModel: HomeViewModel,
    recents: State<List<RecentItem>>,
) {
    // The column gets 16 dp of horizontal padding only, and its children are spaced 12 dp apart.
    // The remove handler is remembered with viewModel as its key, so recomposition reuses the same
    // RemoveRecentRef instance until the view model changes, which keeps the onRemove argument
    // stable.
    Column(
        modifier = Modifier.padding(
            horizontal = 16.dp,
            vertical = 0.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(
            12.dp,
        ),
        horizontalAlignment = Alignment.Start,
        content = {
            PhoneSectionHeader(
                title = stringResource(R.string.phone_continue_watching),
            )
            PhoneRecentRail(
                list = phoneHomeTabRecents(recents),
                onPlay = onPlayRecent,
                onRemove = remember(viewModel) { RemoveRecentRef(viewModel) },
            )
        },
    )
}
