/*
 * Holds three shared composable content lambdas for a phone tab: a fullscreen icon and retry and
 * close labels. As top-level vals, each is built once and the same instance is reused on every
 * recomposition.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R

/**
 * Size and tint are fixed rather than taken from the theme, and the description is localized for
 * screen readers.
 */
internal val phoneLiveTabLambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Fullscreen,
        contentDescription = stringResource(R.string.phone_fullscreen),
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * The RowScope receiver limits this to row-style slots such as a Button's content.
 */
internal val phoneLiveTabLambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_retry),
        fontSize = 13.sp
    )
}

internal val phoneLiveTabLambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_close),
        fontSize = 13.sp
    )
}
