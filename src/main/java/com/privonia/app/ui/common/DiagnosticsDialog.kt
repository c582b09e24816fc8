/*
 * Builds a diagnostics dialog that shows an engine report followed by decoder lines in scrollable
 * monospace text, with buttons to rebuild, copy or send the logs. The report is built once when
 * the dialog enters composition and again by the refresh button, and both write the same
 * remembered state that the text reads. The send status starts from the last stored shipping
 * result. Sending replaces it first with a sending message and then with whatever the shipper's
 * callback returns.
 */
package com.privonia.app.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.session.EngineDiag
import com.privonia.data.session.LogShipper
import com.privonia.domain.i18n.AppLanguage
import com.privonia.player.PlayerDiag

/**
 * Diálogo de diagnóstico. Junta el reporte de [com.privonia.data.session.EngineDiag]
 * con las líneas del decodificador ([PlayerDiag]). Se puede copiar el texto completo
 * o enviar los logs.
 */
@Composable
fun DiagnosticsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts empty, so the scroll area shows nothing until the effect below fills it.
    val report = remember { mutableStateOf("") }
    // Estado del envío de logs.
    val sent = remember { mutableStateOf(false) }
    // Seeded from the last shipping result stored for this context; remember keeps it across
    // recompositions but not after the dialog leaves composition.
    val shipStatus = remember { mutableStateOf(LogShipper.lastResult(context)) }
    // The Unit key runs this once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val sb = StringBuilder()
        sb.append(EngineDiag.report(context)).append("\n\n")
        // A failure in decoderLines is swallowed and adds an empty string, so the report still
        // shows the engine part followed by two blank lines.
        sb.append(runCatching { PlayerDiag.decoderLines() }.getOrElse { "" })
        report.value = sb.toString()
    }
    // Tapping outside or pressing back goes through onDismissRequest, so it closes the dialog the
    // same way as the close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.common_diag_title)) },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.common_close)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.common_diag_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = xtTextSecondary
                )
                // Estado del envío de logs:
                Text(
                    stringResource(R.string.common_diag_logs_fmt, shipStatus.value),
                    style = MaterialTheme.typography.bodyMedium,
                    color = xtAccent
                )
                // Texto diagnóstico, desplazable:
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                ) {
                    // The enclosing Box uses weight(1f, fill = false), so it shrinks to short
                    // reports but is capped at the remaining space, and long reports scroll
                    // instead of pushing the buttons out of view.
                    Text(
                        report.value,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            lineHeight = 15.sp
                        )
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refresh repeats the same build steps as the effect, synchronously inside the
                    // click, so a change to one should be mirrored in the other.
                    TextButton(onClick = {
                        // Regenera el reporte.
                        val r = StringBuilder()
                        r.append(EngineDiag.report(context)).append("\n\n")
                        r.append(runCatching { PlayerDiag.decoderLines() }.getOrElse { "" })
                        report.value = r.toString()
                    }) { Text(stringResource(R.string.common_refresh)) }
                    // Copies whatever the report holds at click time; before the first build
                    // finishes, that is still the initial value.
                    TextButton(onClick = { copyToClipboard(context, report.value) }) {
                        Text(stringResource(R.string.common_copy))
                    }
                    // The sent flag only switches the label to resend after the first tap and does
                    // not stop repeated sends.
                    TextButton(onClick = {
                        sent.value = true
                        shipStatus.value = AppLanguage.str(R.string.common_sending)
                        // Envía los logs y muestra el resultado del envío.
                        LogShipper.ship(context, "manual-diagnóstico") { r ->
                            shipStatus.value = r
                        }
                    }) { Text(if (sent.value) stringResource(R.string.common_resend) else stringResource(R.string.common_send), color = xtAccent) }
                }
            }
        }
    )
}

private fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is the clip's label, and the whole report text becomes the clip content.
    cm.setPrimaryClip(ClipData.newPlainText("diagnóstico EpicTV", text))
}
