/*
 * Provides two fixed composable slots for a profile screen: a bold title for a lazy list item and
 * an accented OK label. Both are top-level vals reused across recompositions.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent

/**
 * Runs as lazy list item content; its 16 dp start and 12 dp top padding separate the title from
 * the list edge.
 */
internal val phoneProfileTabLambda1: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_tab_profile),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Uses XtAccent instead of a theme colour, in a row slot such as a button.
 */
internal val phoneProfileTabLambda2: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.phone_ok), color = XtAccent)
}
