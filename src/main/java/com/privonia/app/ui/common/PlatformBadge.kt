/*
 * Assigns fixed colors to platform keys and renders a title's platforms either as one small pill
 * for a poster corner or as a row of chips. Both composables get their list from platformsOf,
 * which reads PlatformIndex.version as Compose state so that a version change recomposes them and
 * refreshes the remembered lookup. The first platform in the list sets the pill's color and label,
 * while the chips show every platform under its full name. Nothing is drawn when a title has no
 * platforms.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.data.repository.PlatformIndex
import com.privonia.data.seed.VodItem

/**
 * Matching is exact, so any key not listed, including a different casing such as "Netflix", falls
 * to the grey default.
 */
fun platformColor(key: String): Color = when (key) {
    "disney" -> Color(0xFF0B2A8A)
    "crunchyroll" -> Color(0xFFF47521)
    "hbo" -> Color(0xFF6C2BD9)
    "apple" -> Color(0xFF1C1C1E)
    "prime" -> Color(0xFF00A8E1)
    "netflix" -> Color(0xFFE50914)
    "paramount" -> Color(0xFF0064FF)
    else -> Color(0xFF444450)
}

/**
 * Only the "prime" key gets a shortened label; every other platform keeps its name, and the chips
 * never use this.
 */
private fun shortName(p: PlatformIndex.Platform): String =
    if (p.key == "prime") "Prime" else p.name

/** Platforms of [item], recomputed when the title or the platform index version changes. */
@Composable
private fun platformsOf(item: VodItem): List<PlatformIndex.Platform> {
    // Reading version as state subscribes the caller, so a version change recomposes it even when
    // the item is unchanged.
    val version by PlatformIndex.version.collectAsState()
    val id = item.contentId
    // Keyed on contentId and version rather than the item, so a new VodItem with the same id
    // reuses the cached list until the version changes.
    return remember(id, version) { PlatformIndex.platformsOf(item) }
}

/** Tiny colored pill of the platform(s) a title lives on — for poster corners. */
@Composable
fun PlatformPosterBadge(item: VodItem, modifier: Modifier = Modifier, fontSize: TextUnit = 11.sp) {
    val platforms = platformsOf(item)
    // Returns before emitting anything, so an empty pill takes no space on the poster.
    if (platforms.isEmpty()) return
    val primary = platforms.first()
    // Example: three platforms with "prime" first give "Prime +2", and a single platform gives
    // just its short name.
    val label = shortName(primary) + if (platforms.size > 1) " +${platforms.size - 1}" else ""
    // The first padding insets the pill from the poster edge outside the background, and the
    // second pads the text inside the colored shape.
    Text(
        label,
        modifier = modifier
            .padding(6.dp)
            .background(platformColor(primary.key), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** Row of colored chips, one per platform the title is available on. */
@Composable
fun PlatformChips(item: VodItem, modifier: Modifier = Modifier, fontSize: TextUnit = 13.sp) {
    val platforms = platformsOf(item)
    if (platforms.isEmpty()) return
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (p in platforms) {
            // Each chip takes its color from its own platform key.
            Text(
                p.name,
                modifier = Modifier
                    .background(platformColor(p.key), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
