/*
 * Shows a referral progress bar to a signed-in user with an active subscription and a referral
 * code, and opens a dialog with that code when tapped or selected. ReferralBar reads the account
 * from AccountSession's state flow, reduces its referral count to a position in the current round
 * with referralFilled, and passes that number to both the bar's segments and the dialog. A
 * remembered showDialog flag links the two: the bar's click handler sets it and the dialog's close
 * and dismiss callbacks clear it. On TV, tvFocusable handles clicks, and the dialog moves focus to
 * its close button after it appears.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.account.AccountSession
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.app.ui.tv.tvFocusable
import kotlinx.coroutines.delay

/** Position within the current round of 3 referrals (0 when there are none, otherwise 1..3). */
fun referralFilled(referrals: Int): Int = if (referrals <= 0) 0 else (referrals - 1) % GOAL + 1

/**
 * The round size of referralFilled. filled == GOAL then means the referral count is a positive
 * multiple of 3.
 */
private const val GOAL = 3

/** The 3-step referral progress bar plus the "my code" button. */
@Composable
fun ReferralBar(tv: Boolean, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Collected with the lifecycle-aware collector, so a change in session state recomposes the
    // bar, and it can vanish or reappear.
    val state by AccountSession.state.collectAsStateWithLifecycle()
    // Any state other than Active, or an Active state with a null account, ends composition here
    // with nothing drawn.
    val account = (state as? AccountSession.State.Active)?.account ?: return
    // No active subscription or no code → nothing to show.
    if (account.expDate == null || account.referralCode.isBlank()) return

    // Remembered in this composable, so the dialog flag resets if the bar leaves composition, for
    // example when the account stops qualifying.
    var showDialog by remember { mutableStateOf(false) }
    // Worked values: 0 referrals gives 0, 1 gives 1, 3 gives 3, 4 gives (3 % 3) + 1 = 1 and 6
    // gives 3, so a finished round stays full until the next referral starts a new one.
    val filled = referralFilled(account.referrals)
    val shape = RoundedCornerShape(if (tv) 26.dp else 22.dp)

    // Whichever click modifier is chosen goes first, so the whole row, including the "my code"
    // pill, opens the dialog. The pill has no handler of its own.
    Row(
        modifier = modifier
            .then(
                if (tv) Modifier.tvFocusable(cornerRadius = 26.dp, scale = 1.04f) { showDialog = true }
                else Modifier.clip(shape).clickable { showDialog = true },
            )
            .clip(shape)
            .background(Color(0xCC1A1A20))
            .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (tv) 10.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CardGiftcard, contentDescription = null, tint = xtAccent)
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            // Compact mode drops the text label and keeps only the segments. It also narrows the
            // padding and the segments.
            if (!compact) {
                Text(
                    text = stringResource(R.string.referral_progress, filled),
                    color = xtText,
                    fontSize = (if (tv) 14 else 12).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Segment width: TV 30 dp, compact 16 dp, otherwise 24 dp. On TV the compact setting
            // does not change the width.
            Segments(filled, segmentWidth = if (tv) 30.dp else if (compact) 16.dp else 24.dp)
        }
        Box(
            modifier = Modifier.clip(RoundedCornerShape(50)).background(xtAccent).padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(stringResource(R.string.referral_my_code), color = Color.White, fontSize = (if (tv) 14 else 12).sp, fontWeight = FontWeight.Bold)
        }
    }

    // The dialog is composed beside the row, not inside it, and only while the flag is true.
    if (showDialog) {
        ReferralDialog(code = account.referralCode, filled = filled, tv = tv, onClose = { showDialog = false })
    }
}

@Composable
private fun Segments(filled: Int, segmentWidth: androidx.compose.ui.unit.Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Always draws GOAL segments. Segment s is lit when s < filled, so filled = 2 lights the
        // first two and filled = 0 lights none.
        repeat(GOAL) { s ->
            val lit = s < filled
            Box(
                modifier = Modifier
                    .width(segmentWidth)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (lit) xtAccent else Color.White.copy(alpha = 0.22f)),
            )
        }
    }
}

@Composable
private fun ReferralDialog(code: String, filled: Int, tv: Boolean, onClose: () -> Unit) {
    // On TV the close button receives focus explicitly once the dialog is shown.
    val closeButtonFocus = remember { FocusRequester() }
    // A back press or a tap outside calls the same onClose as the button, so every way out clears
    // showDialog in ReferralBar.
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(xtSurface)
                .padding(horizontal = 32.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.referral_dialog_title), color = xtText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The code is shown as given, in a large monospace style with wide letter spacing so
            // each character stands apart.
            Text(
                text = code,
                color = xtAccent,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 4.sp,
                modifier = Modifier
                    .border(2.dp, xtAccent.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 22.dp, vertical = 10.dp),
            )
            Text(stringResource(R.string.referral_dialog_hint), color = xtTextSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
            // Reuses the bar's Segments with wider 64 dp pieces, so the bar and the dialog always
            // show the same filled count.
            Segments(filled, segmentWidth = 64.dp)
            // A full round shows the completion string in place of the count. Any other value,
            // including 0, shows the progress string formatted with filled.
            Text(
                text = if (filled == GOAL) stringResource(R.string.referral_done) else stringResource(R.string.referral_progress, filled),
                color = xtText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(stringResource(R.string.referral_dialog_body), color = xtTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            // The focus requester sits at the start of this box's modifier chain, so the focus
            // request below is aimed at the close button.
            Box(
                modifier = Modifier
                    .focusRequester(closeButtonFocus)
                    .then(
                        if (tv) Modifier.tvFocusable(cornerRadius = 24.dp, scale = 1.05f) { onClose() }
                        else Modifier.clip(RoundedCornerShape(24.dp)).clickable { onClose() },
                    )
                    .clip(RoundedCornerShape(24.dp))
                    .background(xtAccent)
                    .padding(horizontal = 28.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.referral_close), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (tv) {
                // Keyed on Unit, so it runs once each time the dialog enters composition, and only
                // on TV. It waits 100 ms, then asks for focus. runCatching drops any exception
                // from the request instead of letting it reach the caller.
                LaunchedEffect(Unit) {
                    delay(100)
                    runCatching { closeButtonFocus.requestFocus() }
                }
            }
        }
    }
}
