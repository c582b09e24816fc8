/*
 * Builds a settings row that starts an on-demand update check and shows its progress and result.
 * rememberUpdateCheck keeps one UpdateCheck per context and coroutine scope. UpdateCheckRow reads
 * that holder's status and checking values, which are Compose state, so the row recomposes when
 * the launched check sets a new status. The button calls check() and is disabled, with a spinner,
 * while status holds the checking string id. The JVM class name for these top-level functions is
 * set to UpdateCheckKt.
 */
@file:JvmName("UpdateCheckKt")

package com.privonia.app.update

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtTextSecondary

@Composable
fun rememberUpdateCheck(): UpdateCheck {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on ctx and scope, so the same holder and its status survive recomposition, and a new
    // one is built only if either key changes; the remembered scope is cancelled when this
    // composable leaves composition, which also ends a pending check.
    return remember(ctx, scope) { UpdateCheck(scope, ctx) }
}

@Composable
fun UpdateCheckRow() {
    val check = rememberUpdateCheck()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(xtSurface2)
            .padding(20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the button and spacer leave, so long status
        // text wraps instead of squeezing the button.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.settings_updates),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // status is a string-resource id, not text, so it is resolved here on each
            // recomposition.
            Text(
                stringResource(check.status),
                style = MaterialTheme.typography.bodyMedium,
                color = xtTextSecondary,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Disabling while checking backs up the early return in check(), so repeated taps start no
        // second check.
        Button(
            onClick = { check.check() },
            enabled = !check.checking,
            colors = ButtonDefaults.buttonColors(
                containerColor = xtAccent,
                contentColor = Color.White,
            ),
        ) {
            if (check.checking) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
            Text(stringResource(R.string.settings_updates_check))
        }
    }
}
