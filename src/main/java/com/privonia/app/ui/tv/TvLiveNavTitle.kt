/*
 * Draws the bold 28 sp header above the TV live list in the theme text color.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.ui.theme.xtText

/**
 * Header for the live list: adult true shows tv_nav_adult, false shows tv_nav_live.
 */
@Composable
internal fun SectionGroupsHeader(adult: Boolean) {
    run {
        // stringResource resolves against the current configuration, so the title follows the
        // device language.
        val title = stringResource(
            if (adult) com.privonia.app.R.string.tv_nav_adult else com.privonia.app.R.string.tv_nav_live,
        )
        // The 12 dp bottom padding separates the title from the content placed below it in its
        // parent.
        Text(
            text = title,
            color = xtText,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp),
        )
    }
}
