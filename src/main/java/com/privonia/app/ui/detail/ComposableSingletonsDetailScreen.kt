/*
 * Provides a shared composable lambda that draws a white back-arrow icon, with the common back
 * string as its accessibility description.
 */
package com.privonia.app.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.privonia.app.R

/**
 * As a top-level value, it is one lambda instance that every caller shares.
 */
@Suppress("ktlint:standard:function-naming")
internal val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
        tint = Color.White,
    )
}
