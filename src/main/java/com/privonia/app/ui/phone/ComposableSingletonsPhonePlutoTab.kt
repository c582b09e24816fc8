/*
 * Defines reusable composable slots for a phone tab: a fullscreen icon and two short text labels
 * for retry and close. Each is a top-level val, so one instance serves every composition.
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
 * Tint and size are hard-set to white and 20 dp; only the accessibility text follows the locale.
 */
internal val phonePlutoTabLambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Fullscreen,
        contentDescription = stringResource(R.string.phone_fullscreen),
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * Needs a RowScope receiver, so it is usable only where row content is expected.
 */
internal val phonePlutoTabLambda2: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_retry),
        fontSize = 13.sp
    )
}

internal val phonePlutoTabLambda3: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.phone_close),
        fontSize = 13.sp
    )
}
