/*
 * Supplies the fixed pieces of a phone tab's controls: a white fullscreen icon plus 13 sp retry
 * and close labels. Top-level vals keep one lambda instance each, shared across every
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
 * The 20 dp white icon ignores the theme colours, and its content description is read from string
 * resources.
 */
internal val phoneMundoTabLambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Fullscreen,
        contentDescription = stringResource(R.string.phone_fullscreen),
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * Its RowScope receiver means it fits only row-content slots, for example a Button body.
 */
internal val phoneMundoTabLambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_retry),
        fontSize = 13.sp
    )
}

internal val phoneMundoTabLambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_close),
        fontSize = 13.sp
    )
}
