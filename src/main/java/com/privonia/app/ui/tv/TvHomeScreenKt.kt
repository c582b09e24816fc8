package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtOnSurface
import com.privonia.app.ui.theme.XtOnSurfaceMuted
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary

private val TV_RAIL_COLLAPSED = 76.dp

@Composable
private fun TvRail(
    modifier: Modifier = Modifier,
    dest: TvDest,
    adultAllowed: Boolean,
    expanded: Boolean,
    requester: FocusRequester,
    onFocus: (Boolean) -> Unit,
    onSelect: (TvDest) -> Unit,
) {
    // hasFocus is true while any row inside the rail is focused, so onFocus tracks the whole
    // group. The background comes before padding, so it also fills the padded area.
    Column(
        modifier
            .fillMaxHeight()
            .animateContentSize()
            .width(if (expanded) 220.dp else TV_RAIL_COLLAPSED)
            .background(
                if (expanded) {
                    Brush.horizontalGradient(listOf(Color(0xFC0A0A0D), Color(0xF20A0A0D)))
                } else {
                    // The same colour at both ends gives a flat fill. It is still a Brush, so both
                    // branches have one type.
                    Brush.horizontalGradient(listOf(XtBackground, XtBackground))
                },
            )
            .padding(horizontal = 12.dp, vertical = TvSafe.Vertical)
            .onFocusChanged { onFocus(it.hasFocus) }
            // When focus enters the rail as a group, go to the selected item.
            .focusProperties { enter = { requester } }
            // Treat the rail as one focus group.
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Compact logo (top-left).
        Row(
            Modifier.padding(start = 6.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_mark), contentDescription = "EpicTV",
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)),
            )
            // The width change is animated by animateContentSize, and the label fades in step with
            // it.
            AnimatedVisibility(expanded, enter = fadeIn(), exit = fadeOut()) {
                Text("EpicTV", style = MaterialTheme.typography.titleMedium, color = XtAccent)
            }
        }
        // Icon list. It scrolls programmatically so the current item sits
        // centred in the viewport.
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        val density = LocalDensity.current
        // Viewport height in pixels. It stays 0 until the box is first measured.
        val view = remember { mutableStateOf(0) }
        // ADULT is listed only when adultAllowed is true. Every other destination is always
        // listed.
        val items = TvDest.entries.filter { it != TvDest.ADULT || adultAllowed }

        // view.value is keyed so that centring runs again once the viewport has a real height, not
        // the initial 0. items.size is keyed so it also reruns when the ADULT entry appears or
        // disappears.
        LaunchedEffect(dest, view.value, items.size) {
            // indexOf returns -1 when dest is not in the filtered list, for example ADULT while it
            // is disallowed. That index is clamped to the first item.
            centerOn(density, scroll, scope, view, items.indexOf(dest).coerceAtLeast(0), false)
        }

        // Records the viewport height in pixels. The centring effect is keyed on it.
        Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { view.value = it.height }, contentAlignment = Alignment.Center) {
            // Focus moves inside this column scroll the newly focused row to the centre, not just
            // far enough to make it visible.
            CompositionLocalProvider(LocalBringIntoViewSpec provides CenterBringIntoView) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(scroll).padding(vertical = RAIL_PAD),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The index is unused. Selection is decided by comparing against dest.
                    items.forEachIndexed { _, d ->
                        val sel = d == dest
                        // One horizontal icon layout for both collapsed and
                        // expanded states; only the label's presence changes.
                        //
                        // Only the selected item carries the rail's focus requester.
                        val rowBase = Modifier.fillMaxWidth().height(42.dp)
                        val rowMod = if (sel) rowBase.focusRequester(requester) else rowBase
                        // The selected item gets a surface tint and an accent icon.
                        val onRailSelect = remember(onSelect, d) { { onSelect(d) } }
                        Row(
                            rowMod.tvFocusable(21.dp, 1.04f, onClick = onRailSelect)
                                .clip(RoundedCornerShape(21.dp))
                                .background(if (sel) XtSurface2 else Color.Transparent)
                                .padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(d.icon, contentDescription = stringResource(d.labelRes), modifier = Modifier.size(24.dp), tint = if (sel) XtAccent else XtTextSecondary)
                            AnimatedVisibility(expanded, enter = fadeIn(), exit = fadeOut()) {
                                Text(stringResource(d.labelRes), style = MaterialTheme.typography.labelMedium, maxLines = 1, color = if (sel) XtOnSurface else XtOnSurfaceMuted, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, modifier = Modifier.padding(start = 14.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Vertical inset of the scrolling rail column. */
private val RAIL_PAD = 24.dp

/** Brings a child into view by centring it in its container. */
private val CenterBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    // The result is the scroll delta that puts the child's centre on the container's centre. A
    // 42px item at offset 300 in a 200px viewport gives 300 + 21 - 100 = 221. A negative result
    // scrolls backward.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        offset + size / 2f - containerSize / 2f
}
