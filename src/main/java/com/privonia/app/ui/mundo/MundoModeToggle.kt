/*
 * Renders a two-option switch between grouping by PAIS and by GENERO. MundoModeToggle keeps no
 * state of its own: it highlights the pill that matches the mode passed in and reports taps
 * through onSelect. The caller must therefore store the mode and pass the new value back for the
 * highlight to move.
 */
package com.privonia.app.ui.mundo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary

@Composable
fun MundoModeToggle(
    mode: MundoGroupMode,
    onSelect: (MundoGroupMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = modifier,
    ) {
        // Each pill is marked selected by comparing against the current mode. Tapping the pill
        // that is already selected still calls onSelect with the same mode.
        ModePill(
            text = stringResource(R.string.mundo_group_country),
            selected = mode == MundoGroupMode.PAIS,
            onClick = { onSelect(MundoGroupMode.PAIS) },
        )
        ModePill(
            text = stringResource(R.string.mundo_group_genre),
            selected = mode == MundoGroupMode.GENERO,
            onClick = { onSelect(MundoGroupMode.GENERO) },
        )
    }
}

@Composable
private fun ModePill(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill takes the rounded shape, which is 50 percent
    // rounding and gives fully round ends. Clickable comes before padding so the padded area also
    // responds to taps.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        color = if (selected) Color(0xFF0A0A0D) else XtTextSecondary,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) XtAccent else XtSurface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
