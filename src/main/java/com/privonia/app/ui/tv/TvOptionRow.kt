/*
 * Draws one row of an option list from a label and value pair. Values found in the selected set
 * get a tinted background, accent semibold text and a check icon. Clicking calls onPick with the
 * row's value, and the row at focusIndex also carries the focus requester so callers can send
 * focus there. Action values keep the row behaviour but never show the check or the accent
 * selected text.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText

internal class TvOptionRow(
    private val items: List<Pair<String, String>>,
    private val selected: Set<String>,
    private val focusIndex: Int,
    private val focus: FocusRequester,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each pair holds the label first and the value second; selection and onPick use only the
        // value.
        val (label, value) = items[i]
        // Lookup is by value, so two rows sharing a value show the same selected state.
        val isSelected = selected.contains(value)
        // "__done__" and "__clear__" are action rows, not selectable options
        val isAction = value == "__done__" || value == "__clear__"
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (i == focusIndex) Modifier.focusRequester(focus) else Modifier)
                    .tvFocusable(corner = 12.dp, scaleTo = 1.02f) { onPick(value) }
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            // Checked before selection, so the done row keeps the accent fill even
                            // when its value is in the selected set.
                            value == "__done__" -> XtAccent
                            isSelected -> XtSurface2
                            else -> XtBackground
                        },
                    )
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = when {
                    // White text sits on the accent fill picked for the done row above.
                    value == "__done__" -> Color.White
                    // Selected action rows keep the normal text colour, though their weight still
                    // turns semibold.
                    isSelected && !isAction -> XtAccent
                    else -> XtText
                },
                fontSize = 18.sp,
                fontWeight = if (isSelected || value == "__done__") FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The check appears only on real options; weight(1f) on the text pushes it to the
            // row's end.
            if (isSelected && !isAction) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = XtAccent)
            }
        }
    }
}
