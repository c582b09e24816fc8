/*
 * Holds one composable title as a top-level value, so every caller shares the same lambda object;
 * its AnimatedVisibilityScope receiver lets it be passed straight in as AnimatedVisibility
 * content.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtText

/** Logotipo «EpicTV» mostrado dentro de un AnimatedVisibility. */
internal val TvHomeDrawerTitle: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        buildAnnotatedString {
            // This span takes the theme text colour and the next span is appended with no space,
            // so the two parts read as one word.
            withStyle(SpanStyle(color = xtText)) { append("Epic") }
            // The accent colour applies only inside this block; both spans keep the 22 sp black
            // weight set on the Text.
            withStyle(SpanStyle(color = xtAccent)) { append("TV") }
        },
        modifier = Modifier.padding(start = 12.dp),
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1,
    )
}
