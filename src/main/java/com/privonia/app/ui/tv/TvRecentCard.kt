/*
 * Renders one recent item as a fixed-width 16:9 card for a TV lazy row, looking the item up by its
 * index. Focus changes write the card's id into the shared focusedId state, and that state decides
 * whether the remove badge is drawn. A held select key calls onRemove, and the shared longFired
 * flag links that long press to its key release. A plain select press is left to tvFocusable,
 * whose onClick calls onOpen. Focus requesters are attached so that either a remembered card or
 * the first card can receive focus.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.privonia.app.ui.common.RecentRemoveButton
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2

// Item content of the TV recents row: one 16:9 card per recent item.
internal class TvRecentCard(
    private val items: List<RecentItem>,
    private val itemList: List<RecentItem>,
    private val focusKey: String,
    private val restore: FocusRequester,
    private val firstFocus: FocusRequester?,
    private val onRemove: (RecentItem) -> Unit,
    private val onFocused: (RecentItem) -> Unit,
    private val onOpen: (RecentItem) -> Unit,
    private val focusedId: MutableState<String?>,
    private val longFired: MutableState<Boolean>,
) {
    /**
     * Called once per row slot. index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Uses RecentItem equality, so two equal items would both count as first. itemList must
        // not be empty, or first() throws.
        val isFirst = item == itemList.first()
        val itemModifier =
            Modifier
                .width(200.dp)
                .aspectRatio(16f / 9f)
                .then(
                    // The previously focused card restores focus; otherwise the first card takes it
                    when {
                        // The key format is "rec/" plus the id, so an item with id 42 matches
                        // "rec/42". This branch is checked first, so the restore requester wins
                        // over firstFocus when both apply.
                        focusKey == "rec/${item.id}" -> Modifier.focusRequester(restore)
                        isFirst && firstFocus != null -> Modifier.focusRequester(firstFocus)
                        else -> Modifier
                    },
                ).onFocusChanged(
                    remember(item) {
                        { state: FocusState ->
                            if (state.isFocused) {
                                // Sharing one state across cards means at most one card shows its
                                // remove badge at a time.
                                focusedId.value = item.id
                            } else if (focusedId.value == item.id) {
                                // The id is cleared only if it still belongs to this card. If
                                // another card has already stored its own id, this card losing
                                // focus leaves that id in place.
                                focusedId.value = null
                            }
                        }
                    },
                ).onPreviewKeyEvent(
                    remember(onRemove, item) {
                        { event: KeyEvent ->
                            // Holding the select key removes the card once; the matching release is consumed
                            val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter
                            // Returning true consumes the event. Returning false passes it on to
                            // later handlers such as tvFocusable.
                            when {
                                !isSelect -> false
                                // The first key-down has repeatCount 0 and falls through, so a
                                // short press still reaches the click handling. Only auto-repeat
                                // from a held key enters this branch.
                                event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount > 0 -> {
                                    // A held key sends many repeats, and this guard lets only the
                                    // first one remove the item.
                                    if (!longFired.value) {
                                        longFired.value = true
                                        onRemove(item)
                                    }
                                    true
                                }
                                // Clearing the flag lets the next press start fresh. Consuming
                                // this release keeps it from reaching later handlers after the
                                // removal. The flag is shared, so whichever card gets the key-up
                                // resets it.
                                event.type == KeyEventType.KeyUp && longFired.value -> {
                                    longFired.value = false
                                    true
                                }
                                else -> false
                            }
                        }
                    },
                ).tvFocusable(
                    onFocused = remember(onFocused, item) { { onFocused(item) } },
                    onClick = remember(onOpen, item) { { onOpen(item) } },
                ).clip(RoundedCornerShape(12.dp))
                .background(XtSurface2)
        // Live items show their image padded and fitted instead of cropped.
        Box(modifier = itemModifier) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = item.name,
                modifier =
                    if (item.isLive) {
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp)
                    } else {
                        Modifier.fillMaxSize()
                    },
                contentScale = if (item.isLive) ContentScale.Fit else ContentScale.Crop,
            )
            // The kind badge sits top-start, which is Box's default alignment. The outer padding
            // gives it a margin from the card edge, and the inner padding spaces the text inside
            // the accent pill.
            Text(
                text = item.kind.label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(XtAccent)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
            )
            // The gradient fades from transparent to translucent black behind the single-line
            // title, so white text stays readable over bright images. Long titles end in an
            // ellipsis.
            Text(
                text = item.label,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))),
                        ).padding(horizontal = 10.dp, vertical = 6.dp),
            )
            // The badge is drawn last, so it appears above the image and texts. It shows only
            // while focusedId holds this item's id.
            if (focusedId.value == item.id) {
                RecentRemoveButton(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp),
                    size = 24.dp,
                )
            }
        }
    }
}
