/*
 * Shows the catalog refresh state held by HomeViewModel as a settings row. Both composables
 * collect the view model's refresh flows with lifecycle awareness, so they recompose when the
 * flows emit. catalogRefreshStatus turns that state into one line of text. CatalogRefreshRow
 * places that text under a title, beside a button that calls refreshCatalogNow.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary

/** "Refresh catalog" status text: refreshing, last refresh time, or a hint. */
@Composable
fun catalogRefreshStatus(viewModel: HomeViewModel): String {
    val refreshing by viewModel.catalogRefreshing.collectAsStateWithLifecycle()
    val refreshedAt by viewModel.catalogRefreshedAt.collectAsStateWithLifecycle()
    // The order of branches sets priority: while a refresh runs, the "refreshing" text replaces
    // any earlier timestamp, and the hint appears only when nothing is running and no refresh time
    // has been recorded.
    return when {
        refreshing -> stringResource(R.string.settings_catalog_refreshing)
        // The !! is needed because a delegated local such as refreshedAt cannot be smart cast
        // after the null check; the value goes into the format string as it is.
        refreshedAt != null -> stringResource(R.string.settings_catalog_done_fmt, refreshedAt!!)
        else -> stringResource(R.string.settings_catalog_hint)
    }
}

/** "Refresh catalog" row with the current status and a button to refresh now. */
@Composable
fun CatalogRefreshRow(viewModel: HomeViewModel) {
    // This collects the same flow that catalogRefreshStatus also collects, so the button state and
    // the status text stay in step.
    val refreshing by viewModel.catalogRefreshing.collectAsStateWithLifecycle()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(XtSurface2)
            .padding(20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width the spacer and button leave, so long status
        // text wraps instead of pushing the button out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.settings_catalog),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = catalogRefreshStatus(viewModel),
                color = XtTextSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(Modifier.width(12.dp))

        // While catalogRefreshing is true the button is disabled, so it cannot start another
        // refresh until the flow turns false.
        Button(
            onClick = viewModel::refreshCatalogNow,
            enabled = !refreshing,
            colors = ButtonDefaults.buttonColors(
                containerColor = XtAccent,
                contentColor = Color.White
            )
        ) {
            // The spinner is drawn before the label rather than in its place, so the button keeps
            // its text while busy.
            if (refreshing) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
            Text(stringResource(R.string.settings_catalog_refresh))
        }
    }
}
