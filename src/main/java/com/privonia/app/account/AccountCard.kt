/*
 * Shows the signed-in account's details in two Compose layouts, a compact mobile card and a larger
 * TV section. Both read AccountSession.state with lifecycle-aware collection and emit nothing
 * unless the state is Active. They share accountLine for the expiry and screen-count text, and
 * their buttons call AccountSession.logout.
 */
package com.privonia.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privonia.app.R
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.app.ui.tv.TvButton

import java.text.DateFormat
import java.util.Date

/** Mobile: compact account card with log out. */
@Composable
fun AccountCard() {
    // Collection follows the host lifecycle, so updates are received only while it is at least
    // STARTED, and each new state recomposes the card.
    val state by AccountSession.state.collectAsStateWithLifecycle()
    // Any state other than Active returns before anything is laid out, so the card takes no space
    // at all.
    val account = (state as? AccountSession.State.Active)?.account ?: return

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(xtSurface2)
            .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all width left over after the log out button, which
        // keeps its natural size at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                stringResource(R.string.account_section),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                account.username,
                fontSize = 15.sp,
                color = xtText,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                accountLine(account),
                fontSize = 11.sp,
                color = xtTextSecondary,
            )
        }
        // This uses the same session call as the TV button, so both layouts log out the same way.
        TextButton(onClick = { AccountSession.logout() }) {
            Text(stringResource(R.string.account_logout))
        }
    }
}

/** 10-foot: header, account details and log out button. */
@Composable
fun TvAccountSection() {
    val state by AccountSession.state.collectAsStateWithLifecycle()
    // Like the mobile card, this early return leaves the section empty for any state other than
    // Active.
    val account = (state as? AccountSession.State.Active)?.account ?: return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.account_section),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            color = xtText,
        )
        Text(
            account.username,
            fontSize = 17.sp,
            color = xtText,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            accountLine(account),
            fontSize = 15.sp,
            color = xtTextSecondary,
        )
        Row(verticalAlignment = Alignment.Top) {
            TvButton(
                text = stringResource(R.string.account_logout),
                false,
                onClick = { AccountSession.logout() },
            )
        }
    }
}

/** Expiry date (or no-expiry text) and screen count, joined by a middle dot. */
@Composable
private fun accountLine(account: AccountSession.Account): String {
    // expDate is read as Unix seconds and scaled to milliseconds for Date, so 1700000000 becomes
    // 1700000000000. It is formatted in the device's default locale at MEDIUM length. A null
    // expDate falls through to the no-expiry text.
    val expires = account.expDate?.let {
        stringResource(
            R.string.account_expires,
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it * 1000)),
        )
    } ?: stringResource(R.string.account_no_expiry)
    // Only a count of exactly 1 uses the singular string. Zero and all larger counts go through
    // the formatted string, so 3 is passed as its argument.
    val screens = if (account.maxConnections == 1) {
        stringResource(R.string.account_screens_one)
    } else {
        stringResource(R.string.account_screens, account.maxConnections)
    }
    // The two parts are always present, so the result always has exactly one separator between
    // them.
    return "$expires · $screens"
}
