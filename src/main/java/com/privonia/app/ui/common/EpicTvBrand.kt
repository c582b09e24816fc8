/*
 * Draws the app brand as a row: the launcher-mark image with rounded corners and, when
 * showWordmark is true, a two-colour wordmark beside it. The size parameter sets both the corner
 * radius and the gap.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtText

/** Marca de EpicTV: ícono (drawable/ic_launcher_mark) y, opcionalmente, el wordmark
 *  "EpicTV" partido — "Epic" en XtText + "TV" en XtAccent. */
@Composable
fun EpicTvBrand(
    modifier: Modifier = Modifier,
    size: Dp = 30.dp,
    fontSize: TextUnit = 20.sp,
    showWordmark: Boolean = true,
) {
    // Items start at the left and are centred vertically, so the text lines up with the middle of
    // the icon at any size.
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The image is square at size, and its corner radius is a quarter of that: the default
        // 30.dp gives 7.5.dp corners.
        Image(painterResource(R.drawable.ic_launcher_mark), "EpicTV",
            Modifier.size(size).clip(RoundedCornerShape(size / 4)))   // esquinas redondeadas

        if (showWordmark) {
            // The gap scales with the icon: the default 30.dp gives 10.dp.
            Spacer(Modifier.width(size / 3))
            Text(
                text = buildAnnotatedString {                          // wordmark partido
                    // Each pushStyle is closed by pop before the next push, so the accent colour
                    // covers only "TV".
                    pushStyle(SpanStyle(color = XtText)); append("Epic"); pop()
                    pushStyle(SpanStyle(color = XtAccent)); append("TV"); pop()
                },
                fontSize = fontSize, fontWeight = FontWeight.Black,
                maxLines = 1,
            )
        }
    }
}
