/*
 * Wraps catalog content in a Material3 PullToRefreshBox only when a refresh callback is supplied.
 * The caller owns the refreshing flag; it is passed both to the box and to the themed indicator,
 * so the spinner and the gesture state agree. Both branches size the container with fillMaxSize,
 * so content lays out the same with or without refresh.
 */
package com.privonia.app.ui.vod

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2

/**
 * Pull-to-refresh around category grids.
 *
 * Without [onRefresh], contents are shown in a plain full-size box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogPullRefresh(
    refreshing: Boolean,
    onRefresh: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    if (onRefresh == null) {
        // Same full-size sizing as the refresh branch, but with no pull gesture or indicator.
        Box(modifier = modifier.fillMaxSize(), content = content)
        return
    }

    // Shared by the box and the indicator so the indicator follows the pull distance the box
    // tracks; it is remembered across recompositions.
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = xtSurface2,
                color = xtAccent,
            )
        },
        content = content,
    )
}
