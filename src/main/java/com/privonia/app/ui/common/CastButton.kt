/*
 * Provides a cast-to-TV button and dialog that talk through one file-level flow. Any screen's
 * CastButton writes a title into castDialogFor, and a single CastDialogHost observes that flow,
 * showing CastDialog while it is non-null and resetting it to null on dismiss. Button and host
 * each get a CastViewModel from hiltViewModel, and the dialog drives casting through its devices,
 * scanning, message and castingTo flows and its scan, castTo and stopCasting calls. The host has
 * to be in the composition, or button clicks change the flow but no dialog appears.
 */
package com.privonia.app.ui.common

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.cast.CastDevice
import com.privonia.app.ui.theme.XtAccent
import kotlinx.coroutines.flow.MutableStateFlow

// Shared pending request: the title to cast, or null when the dialog is closed.
private val castDialogFor = MutableStateFlow<String?>(null)

/**
 * Per-screen entry point: a Cast icon button that just raises the shared dialog.
 * The dialog itself is shown by [CastDialogHost].
 */
@Composable
fun CastButton(title: String, tint: Color, modifier: Modifier = Modifier, iconSize: Dp = 20.dp) {
    // The button only reads castingTo to choose its icon and tint; it never starts or stops a cast
    // itself.
    val vm = hiltViewModel<CastViewModel>()
    val castingTo by vm.castingTo.collectAsStateWithLifecycle()
    // Writing the title is all a click does; a click while the dialog is open replaces the pending
    // title.
    IconButton(onClick = { castDialogFor.value = title }, modifier = modifier) {
        Icon(
            imageVector = if (castingTo != null) Icons.Filled.CastConnected else Icons.Filled.Cast,
            contentDescription = stringResource(R.string.cast_to_tv),
            modifier = Modifier.size(iconSize),
            tint = if (castingTo != null) XtAccent else tint,
        )
    }
}

@Composable
fun CastDialogHost() {
    val pendingTitle by castDialogFor.collectAsStateWithLifecycle()
    // Returning early while the flow is null composes nothing, so clearing the flow removes the
    // dialog and this host's effect.
    val title = pendingTitle ?: return
    val vm = hiltViewModel<CastViewModel>()
    val ctx = LocalContext.current
    // The empty callback ignores the result, so the dialog works the same whether the notification
    // permission is granted or refused.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The effect is keyed on the title and leaves the composition whenever the dialog closes, so
    // every reopening scans and checks the permission again.
    LaunchedEffect(title) {
        // Look for devices unless a cast is already running, and ask for the
        // notification permission where it is needed and not yet granted.
        if (vm.castingTo.value == null) vm.scan()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Dismissing clears the shared flow, and the early return above then closes the dialog.
    CastDialog(vm, title) { castDialogFor.value = null }
}

@Composable
private fun CastDialog(vm: CastViewModel, title: String, onDismiss: () -> Unit) {
    val devices by vm.devices.collectAsStateWithLifecycle()
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val msg by vm.message.collectAsStateWithLifecycle()
    val casting by vm.castingTo.collectAsStateWithLifecycle()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (casting != null) {
                // Stopping also closes the dialog, so the user does not stay on an idle device
                // list.
                TextButton(onClick = { vm.stopCasting(); onDismiss() }) { Text(stringResource(R.string.cast_stop)) }
            } else {
                // The button is disabled during a scan so a second scan cannot start on top of the
                // running one.
                TextButton(onClick = { vm.scan() }, enabled = !scanning) { Text(stringResource(R.string.cast_search_again)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(if (casting != null) R.string.cast_casting else R.string.cast_to_tv)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The local copy allows a smart cast, which the delegated casting property does
                // not permit.
                val ct = casting
                if (ct != null) {
                    Text(stringResource(R.string.cast_watching_on_fmt, title, ct.name))
                } else {
                    if (scanning) Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("  " + stringResource(R.string.cast_searching_tvs))
                    }
                    // Device rows appear only when nothing is casting; each passes onDismiss on to
                    // castTo along with the device and title.
                    devices.forEach { d ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { vm.castTo(d, title, onDismiss) }
                                .padding(vertical = 12.dp),
                        ) {
                            Icon(Icons.Filled.Tv, contentDescription = null)
                            Text("  " + d.name)
                        }
                    }
                }
                // The message sits outside the branch, so it shows both while casting and while
                // choosing a device; the !! is needed because a delegated property is not
                // smart-cast.
                if (msg != null) Text(msg!!, color = XtAccent)
            }
        },
    )
}
