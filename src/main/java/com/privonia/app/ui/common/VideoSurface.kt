package com.privonia.app.ui.common

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.privonia.app.R

/**
 * Player surface: a platform `android.view.SurfaceView` hosted via AndroidView. Its surface
 * lifecycle is reported through [onSurfaceReady] and [onSurfaceDestroyed].
 *
 * [videoAspect] is the stream's width/height ratio. The surface is sized to the aspect chosen by
 * [scale] and centered; whatever it does not cover stays empty. Without a usable aspect
 * ([videoAspect] null or not positive, or STRETCH) the surface fills the parent.
 */
// One stable no-op lambda so VideoSurface can skip recomposition via its default params (see below).
val NoTap: () -> Unit = {}

@Composable
fun VideoSurface(
    videoAspect: Float?,
    scale: VideoScale,
    onSurfaceReady: (Any) -> Unit,
    onTap: () -> Unit = NoTap,
    onSurfaceDestroyed: (Any) -> Unit = {},
    fullScreen: Boolean = false,
    // The optional params default to stable references instead of fresh lambdas, so Compose can
    // skip recomposing VideoSurface when its params are reference-equal.
): Unit {
    // onTap: a click anywhere on the video area. With the default NoTap no clickable modifier is
    // attached at all, so clicks and focus pass through.
    BoxWithConstraints(
        modifier =
            Modifier.fillMaxSize().then(
                if (onTap === NoTap) Modifier else Modifier.clickable(onClick = onTap),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The target aspect: the fixed ratios, none for STRETCH, otherwise the source aspect
        // (null -> fill the parent).
        val aspect =
            when (scale) {
                // A null aspect means the surface fills the parent and the picture is stretched to
                // its shape.
                VideoScale.STRETCH -> null
                VideoScale.R169 -> 16f / 9f
                VideoScale.R43 -> 4f / 3f
                else -> videoAspect?.takeIf { it > 0f }
            }
        // Compute the direct surface size here in Dp — not via fillMaxSize plus stretch.
        val surfaceModifier =
            if (aspect == null) {
                Modifier.fillMaxSize()
            } else {
                // Constraints are in pixels, so fitW and fitH are pixels too. They are converted
                // to Dp below.
                val maxW = constraints.maxWidth.toFloat()
                val maxH = constraints.maxHeight.toFloat()
                // FIT shows the full picture (empty bars at the edges); ZOOM fills the box
                // completely and clips the overrun (clipToBounds below). Box relatively wider
                // than the target: FIT gets bars left/right, ZOOM overruns in height.
                val tallerThanTarget = maxW / maxH > aspect
                val fitW: Float
                val fitH: Float
                // Worked example with box 1920x1080 (ratio about 1.78) and aspect 4/3, where the
                // box is relatively wider. FIT takes the else branch and gives 1440x1080 with bars
                // left and right. ZOOM takes this branch and gives 1920x1440, overrunning the
                // height.
                if (tallerThanTarget == (scale == VideoScale.ZOOM)) {
                    fitW = maxW
                    fitH = maxW / aspect
                } else {
                    fitW = maxH * aspect
                    fitH = maxH
                }
                // LocalDensity is read inside the BoxWithConstraints content, so pixels convert
                // with the current density.
                val density = LocalDensity.current
                // The same Dp size either way: in fullScreen as `requiredWidth/Height`, which may
                // exceed the parent constraints, inline as regular `width/height`.
                with(density) {
                    // requiredWidth/Height ignore the incoming constraints, so only here can the
                    // ZOOM size exceed the parent. Inline, width/height are held to the parent's
                    // constraints.
                    if (fullScreen) {
                        Modifier.requiredWidth(fitW.toDp()).requiredHeight(fitH.toDp())
                    } else {
                        Modifier.width(fitW.toDp()).height(fitH.toDp())
                    }
                }
            }
        // Clip the full-size box, not only the surface: a surface larger than the container
        // (ZOOM) would otherwise draw outside the box.
        Box(modifier = Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
            // The surface callbacks are forwarded to onSurfaceReady / onSurfaceDestroyed.
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        // The factory runs once per created view. These callbacks therefore keep
                        // the onSurfaceReady and onSurfaceDestroyed passed at that time, not later
                        // ones.
                        holder.addCallback(
                            object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    // The surface is handed over untyped as Any. Receivers cast it
                                    // themselves.
                                    onSurfaceReady(holder.surface)
                                }

                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                                    // Size changes need no handling here.
                                }

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    // Per SurfaceHolder, the surface must not be drawn to after
                                    // this returns. Any renderer using it has to stop inside
                                    // onSurfaceDestroyed.
                                    onSurfaceDestroyed(holder.surface)
                                }
                            },
                        )
                    }
                },
                modifier = surfaceModifier,
            )
        }
    }
}

/**
 * The aspect-ratio picker: a button showing the current mode's label that opens a dropdown with
 * all [VideoScale] entries.
 */
@Composable
fun ScaleMenu(
    scale: VideoScale,
    onSelect: (VideoScale) -> Unit,
): Unit {
    // The menu's open state stays local. It is cleared on dismiss and after every selection.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the button's position.
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }) {
            Icon(
                Icons.Filled.AspectRatio,
                stringResource(R.string.player_aspect_ratio),
                tint = Color.White,
            )
            Text(
                scale.label,
                modifier = Modifier.padding(start = 6.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Entries are listed in declaration order, and the current mode is shown in bold.
            VideoScale.entries.forEach { s ->
                DropdownMenuItem(
                    text = {
                        Text(
                            s.label,
                            fontWeight = if (s == scale) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        onSelect(s)
                        open = false
                    },
                )
            }
        }
    }
}
