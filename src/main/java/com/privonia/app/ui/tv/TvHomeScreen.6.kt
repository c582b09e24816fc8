/*
 * Renders a one-line text pill on a rounded colored background, and provides thin getters and
 * setters over Compose State and MutableState values, public pass-through entry points, and
 * restart wrappers. TvPosterPill follows the Compose restart protocol. It folds each parameter's
 * change state into a dirty bitmask, skips its body when nothing changed, and otherwise draws
 * Text. It then registers TvPosterPillRecompose with the returned scope. Every Recompose wrapper
 * re-invokes its composable with the saved changed flags plus bit 0, so a scheduled re-run goes
 * through the full body path.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.scoreTextColor
import com.privonia.data.repository.BannerItem
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.model.Channel

// It holds the poster pill, small state readers and writers, the recompose blocks,
// and the forwarding wrappers for the TV rows.

private fun TvPosterPill(
    s: String,
    modifier: Modifier,
    l: Color,
    composer: Composer,
    changed: Int,
    defaultMask: Int
) {
    // The dirty mask gives each parameter a two-bit slot. Bits 1-2 are for s, bits 4-5 (0x30) for
    // modifier and bits 7-8 (0x180) for color. A low bit set means unchanged and a high bit set
    // means changed. Bit 0 of changed marks a forced run.
    var dirty = changed
    var color = l
    val composer1 = composer.startRestartGroup(-1184571700)
    // Bits 0, 1 and 2 of defaultMask mean the caller omitted s, modifier and color respectively.
    // Setting both bits of a defaulted slot makes it count as unchanged in the skip test.
    if ((defaultMask and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        // The composer is asked only when the caller's flags leave s's slot empty. A changed
        // string yields 4 and an equal one yields 2.
        dirty = (if (composer1.changed(s)) 4 else 2) or changed
    }
    // The default flag is kept in a variable because the body later needs it to substitute
    // Modifier.
    val modifierDefault = defaultMask and 2
    var modifier1: Modifier
    if (modifierDefault != 0) {
        dirty = dirty or 0x30
        modifier1 = modifier
    } else if ((changed and 0x30) == 0) {
        modifier1 = modifier
        dirty = dirty or (if (composer1.changed(modifier)) 32 else 16)
    } else {
        modifier1 = modifier
    }
    val colorDefault = defaultMask and 4
    if (colorDefault != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x180) == 0) {
        // Color is compared through its packed value converted to Long.
        dirty = dirty or (if (composer1.changed(color.value.toLong())) 256 else 128)
    }
    // The mask 0x93 selects bit 0 plus each parameter's "unchanged" bit, and 146 (0x92) needs all
    // three unchanged bits with bit 0 clear. For example, s unchanged (2), modifier unchanged
    // (0x10) and color changed (0x100) give 0x112. Masked, that is 0x12, which is not 146, so the
    // body runs.
    if ((dirty and 0x93) == 146 && composer1.skipping) {
        composer1.skipToGroupEnd()
    } else {
        // Defaults are resolved only on the non-skipping path, so the registered restart lambda
        // below captures the resolved values.
        if (modifierDefault != 0) {
            modifier1 = Modifier
        }
        // An omitted color falls back to XtAccent, and the check below then picks white text for
        // it.
        if (colorDefault != 0) {
            color = XtAccent
        }
        // Tracing calls are paired. The start here must be matched by traceEventEnd after Text, or
        // trace sections nest wrongly.
        if (isTraceInProgress()) {
            traceEventStart(
                -1184571700, dirty, -1,
                "com.privonia.app.ui.tv.TvPosterPill (TvHomeScreen.kt:971)"
            )
        }
        // The accent background keeps white text; other backgrounds get their score text color.
        val textColor = if (color == XtAccent) Color.White else scoreTextColor(color)
        val fontSize = 11.sp
        val semiBold = FontWeight.SemiBold
        val f = 6f
        // Modifier order shapes the pill. The first 6 dp padding is outer spacing, the background
        // and 6 dp rounded corners are drawn inside it, and the inner 6 dp horizontal and 1 dp
        // vertical padding separate the text from the pill edge. The text is clipped to a single
        // line, and only s's change bits (dirty and 0xe) are forwarded to Text.
        Text(
            s,
            modifier1.padding(Dp(f))
                .background(color, RoundedCornerShape(Dp(f)))
                .padding(horizontal = Dp(f), vertical = Dp(1f)),
            textColor, fontSize, null, semiBold, null, TextUnit.Unspecified, null, null, TextUnit.Unspecified,
            TextOverflow.Clip, false, 1, 0, null, null, composer1, (dirty and 0xe) or 0x30c00, 3072, 122832
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
    // endRestartGroup returns null when nothing in the group needs restarting, in which case no
    // lambda is registered.
    val scope = composer1.endRestartGroup()
    if (scope != null) {
        val modifier2 = modifier1
        val color1 = color
        // The restart lambda receives a composer and flags and re-enters through
        // TvPosterPillRecompose with the original changed and defaultMask values.
        scope.updateScope { given0, given1 ->
            TvPosterPillRecompose(s, modifier2, color1, changed, defaultMask, given0, given1)
        }
    }
}

/**
 * Writing a MutableState value invalidates composables that read it, so the destination change
 * triggers their recomposition.
 */
private fun setTvDest(state: MutableState<TvDest>, dest: TvDest) {
    state.value = dest
}

/**
 * This and the other read functions below return state.value. When called during composition, that
 * read subscribes the calling scope to later changes.
 */
private fun readTvHomeScreenFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readFirstVodSections(state: State<List<VodSection>>): List<VodSection> {
    return state.value
}

private fun readSecondVodSections(state: State<List<VodSection>>): List<VodSection> {
    return state.value
}

internal fun readRecentItems(state: State<List<RecentItem>>): List<RecentItem> {
    return state.value
}

private fun readBanners(state: State<List<BannerItem>>): List<BannerItem> {
    return state.value
}

private fun readTvHomeContentFlag(state: State<Boolean>): Boolean {
    return state.value
}

internal fun readChannelGroups(state: State<List<ChannelGroup>>): List<ChannelGroup> {
    return state.value
}

/**
 * Like the other setters here, it replaces the whole value and does not merge fields.
 */
internal fun setHeroInfo(state: MutableState<TvHeroInfo>, info: TvHeroInfo) {
    state.value = info
}

internal fun setTvHomeContentText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setChannel(state: MutableState<Channel>, channel: Channel) {
    state.value = channel
}

private fun readChannel(state: State<Channel>): Channel {
    return state.value
}

private fun readTvHomeContentText(state: State<String>): String {
    return state.value
}

private fun readTvHomeContentFlag2(state: State<Boolean>): Boolean {
    return state.value
}

internal fun setRecentRowText(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Public entry point that passes all thirteen arguments unchanged, in the same order, to
 * TvHomeContentBody.
 */
fun forwardTvHomeContentBody(
    requester: FocusRequester,
    list: List<VodSection>,
    state: State<*>,
    state1: MutableState<*>,
    function: Function1<String, Unit>,
    model: HomeViewModel,
    function1: Function1<String, Unit>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: State<*>,
    state5: State<*>,
    state6: State<*>,
    scope: LazyListScope
): Unit {
    return TvHomeContentBody(
        requester,
        list,
        state,
        state1,
        function,
        model,
        function1,
        state2,
        state3,
        state4,
        state5,
        state6,
        scope
    )
}

/**
 * Passes its arguments straight through to TvPosterRowItems, with the LazyListScope last.
 */
fun forwardTvPosterRowItems(
    list: List<VodItem>,
    s: String,
    s1: String,
    requester: FocusRequester,
    requester1: FocusRequester,
    function: Function1<VodItem, Unit>,
    function1: Function1<VodItem, Unit>,
    scope: LazyListScope
): Unit {
    return TvPosterRowItems(
        list, s, s1, requester, requester1, function, function1,
        scope
    )
}

fun forwardTvLiveRowItems(
    list: List<Channel>,
    s: String,
    requester: FocusRequester,
    requester1: FocusRequester,
    function: Function1<Channel, Unit>,
    function1: Function1<Channel, Unit>,
    scope: LazyListScope
): Unit {
    return TvLiveRowItems(list, s, requester, requester1, function, function1, scope)
}

fun forwardTvLiveRow(
    s: String,
    list: List<Channel>,
    requester: FocusRequester,
    s1: String,
    requester1: FocusRequester,
    function: Function1<Channel, Unit>,
    function1: Function1<Channel, Unit>,
    z: Boolean,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    // Unlike the other forwarders, this one goes through the restart wrapper, so TvLiveRow
    // receives changed with bit 0 set.
    return TvLiveRowRecompose(
        s,
        list,
        requester,
        s1,
        requester1,
        function,
        function1,
        z,
        changed,
        defaultMask,
        composer,
        changed1
    )
}

/**
 * Passes the view model, five callbacks, box scope, destination state, focus requester and
 * destination through to TvHomeScreenBody.
 */
fun forwardTvHomeScreenBody(
    model: HomeViewModel,
    function: Function0<Unit>,
    function1: Function0<Unit>,
    function2: Function0<Unit>,
    function3: Function0<Unit>,
    function4: Function0<Unit>,
    scope: BoxScope,
    state: MutableState<TvDest>,
    requester: FocusRequester,
    dest: TvDest
): Unit {
    return TvHomeScreenBody(
        model, function, function1, function2, function3, function4,
        scope, state, requester, dest
    )
}

/**
 * Passes through to TvRecentRowItems, including the two text states.
 */
fun forwardTvRecentRowItems(
    list: List<RecentItem>,
    s: String,
    requester: FocusRequester,
    requester1: FocusRequester,
    function: Function1<RecentItem, Unit>,
    function1: Function1<RecentItem, Unit>,
    function2: Function1<RecentItem, Unit>,
    state: MutableState<String>,
    state1: MutableState<String>,
    scope: LazyListScope
): Unit {
    return TvRecentRowItems(
        list, s, requester, requester1, function, function1,
        function2, state, state1, scope
    )
}

private fun TvHomeContentRecompose(
    model: HomeViewModel,
    requester: FocusRequester,
    function: Function1<String, Unit>,
    function1: Function1<String, Unit>,
    changed: Int,
    composer: Composer,
    changed1: Int
): Unit {
    // updateChangedFlags is applied to changed with bit 0 set. In TvPosterPill's scheme, that bit
    // blocks the skip test.
    TvHomeContent(model, requester, function, function1, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun TvHomeScreenRecompose(
    function: Function1<*, Unit>,
    function1: Function1<*, Unit>,
    function2: Function0<Unit>,
    function3: Function0<Unit>,
    function4: Function0<Unit>,
    function5: Function0<Unit>,
    function6: Function0<Unit>,
    function7: Function1<*, Unit>,
    function8: Function0<Unit>,
    model: HomeViewModel,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    // The composer, changed flags and defaultMask go in TvHomeScreen's trailing positions. The
    // saved defaultMask lets omitted parameters be defaulted again.
    TvHomeScreen(
        function, function1, function2, function3, function4, function5, function6, function7, function8,
        model, composer, updateChangedFlags(changed or 1), defaultMask
    )
    return Unit
}

@Suppress("FunctionName")
private fun TvLiveRowRecompose(
    s: String,
    list: List<Channel>,
    requester: FocusRequester,
    s1: String,
    requester1: FocusRequester,
    function: Function1<Channel, Unit>,
    function1: Function1<Channel, Unit>,
    z: Boolean,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    TvLiveRow(
        s,
        list,
        requester,
        s1,
        requester1,
        function,
        function1,
        z,
        composer,
        updateChangedFlags(changed or 1),
        defaultMask
    )
    return Unit
}

private fun TvPosterCardRecompose(
    item: VodItem,
    requester: FocusRequester,
    function: Function0<Unit>,
    function1: Function0<Unit>,
    modifier: Modifier,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    TvPosterCard(item, requester, function, function1, modifier, composer, updateChangedFlags(changed or 1), defaultMask)
    return Unit
}

private fun TvPosterPillRecompose(
    s: String,
    modifier: Modifier,
    l: Color,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    // The wrapper passes the captured s, modifier and color back together with the original
    // defaultMask, so TvPosterPill re-resolves defaults the same way.
    TvPosterPill(s, modifier, l, composer, updateChangedFlags(changed or 1), defaultMask)
    return Unit
}

private fun TvPosterRowRecompose(
    s: String,
    list: List<VodItem>,
    requester: FocusRequester,
    s1: String,
    requester1: FocusRequester,
    function: Function1<VodItem, Unit>,
    function1: Function1<VodItem, Unit>,
    changed: Int,
    composer: Composer,
    changed1: Int
): Unit {
    TvPosterRow(s, list, requester, s1, requester1, function, function1, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun TvRailRecompose(
    modifier: Modifier,
    dest: TvDest,
    z: Boolean,
    z1: Boolean,
    requester: FocusRequester,
    function: Function1<Boolean, Unit>,
    function1: Function1<TvDest, Unit>,
    changed: Int,
    defaultMask: Int,
    composer: Composer,
    changed1: Int
): Unit {
    TvRail(modifier, dest, z, z1, requester, function, function1, composer, updateChangedFlags(changed or 1), defaultMask)
    return Unit
}

private fun TvRecentRowRecompose(
    list: List<RecentItem>,
    requester: FocusRequester,
    s: String,
    requester1: FocusRequester,
    function: Function1<RecentItem, Unit>,
    function1: Function1<RecentItem, Unit>,
    function2: Function1<RecentItem, Unit>,
    changed: Int,
    composer: Composer,
    changed1: Int
): Unit {
    TvRecentRow(list, requester, s, requester1, function, function1, function2, composer, updateChangedFlags(changed or 1))
    return Unit
}

/**
 * It is the same restart pattern with one parameter: the row title string is re-rendered using the
 * flags it last had, plus the forced bit.
 */
private fun TvRowTitleRecompose(s: String, changed: Int, composer: Composer, changed1: Int): Unit {
    TvRowTitle(s, composer, updateChangedFlags(changed or 1))
    return Unit
}
