package com.privonia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.port.PlayerEngine

/**
 * Loader para los reproductores en vivo: gira + velocidad mientras el canal no esta listo.
 * Mientras [PlayerEngine.buffering] siga activo, el loader se mantiene visible aunque ya
 * haya video.
 *
 * El indicador se oculta cuando hay video renderizado (videoReady) y no hay buffering
 * (!buffering). [hide] permite forzar la ocultacion.
 */
@Composable
fun LiveLoader(player: PlayerEngine, hide: Boolean) {
    // All three flows are collected before the early return so their subscriptions stay in place
    // even while nothing is drawn.
    val videoReady by player.videoReady.collectAsStateWithLifecycle()
    val buffering by player.buffering.collectAsStateWithLifecycle()
    val bps by player.bandwidthBps.collectAsStateWithLifecycle()
    // hide always wins. Otherwise the loader stays up until video is ready and buffering has
    // stopped, so a rebuffer after the first frame shows it again.
    if (hide || (videoReady && !buffering)) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(top = 150.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(color = XtAccent, strokeWidth = 3.dp)
            // Integer division by 1024, so 1..1023 shows "0 KB/s". For example, 512000 gives "500
            // KB/s" and 1572864 gives "1.5 MB/s".
            val kbps = bps / 1024
            val speedText = when {
                // Zero is shown as the connecting text rather than a speed.
                bps == 0L -> stringResource(R.string.common_connecting)
                kbps < 1024 -> "$kbps KB/s"
                else -> "%.1f MB/s".format(bps / (1024.0 * 1024.0))
            }
            Text(
                text = speedText,
                color = XtTextSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
