// Stand-in for androidx.tv:tv-material (not served by any registry here): only the Card and
// ExperimentalTvMaterial3Api that ui/tv/TvLive.kt uses. A focusable, clickable card that
// scales up and shows a light border while it has the focus.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * Unlike tv-material's Card, which lays its content out in a ColumnScope and also takes
 * onLongClick, shape, colors, scale, border, glow and an interactionSource, this stub takes only
 * onClick, modifier and content, and puts the content in a BoxScope.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scale by animateFloatAsState(if (focused) 1.05f else 1f, label = "tvCardScale")
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .scale(scale)
            .clip(shape)
            .background(if (focused) Color(0xFF3A3A46) else Color(0xFF1D1D25))
            .border(if (focused) 2.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        content = content,
    )
}
