/*
 * Holds composable lambdas with a LazyItemScope receiver, so each can serve as lazy-list item
 * content; each reads its text from string resources when composed, so it follows the current
 * locale.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary

/** Cabeceras y aviso de lista vacía de los paneles de favoritos y ajustes de TV. */
internal val TvFavoritesPanelTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.tv_favorites),
        modifier = Modifier.padding(start = 24.dp),
        color = xtText,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Lighter than the favourites title: secondary text colour, 17 sp against 30 sp and default
 * weight, but the same 24 dp inset, so the two line up.
 */
internal val TvFavoritesPanelEmpty: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.tv_favorites_empty),
        modifier = Modifier.padding(start = 24.dp),
        color = xtTextSecondary,
        fontSize = 17.sp,
    )
}

/**
 * Uses the same 30 sp bold style as the favourites title but has no start padding, so any inset
 * must come from the enclosing list.
 */
internal val TvSettingsPanelTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.tv_settings),
        color = xtText,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
}
