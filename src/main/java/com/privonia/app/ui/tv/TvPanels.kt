/*
 * Builds the remote-driven TV screens in Jetpack Compose, plus the small widgets they share: a
 * pill search field, chip rows, action rows, channel tiles and a PIN dialog. Each panel collects
 * HomeViewModel flows with collectAsStateWithLifecycle and sends user actions back through
 * view-model calls such as searchSection, searchSectionMore, setSubtitleSize and setAdultEnabled;
 * audio and subtitle languages go to SharedPreferences instead. Callers pass in a FocusRequester
 * for each panel's first target. The favorites and settings panels request it after a 150 ms delay
 * so the target is composed first. The search panel only attaches it to its text field, and moves
 * focus to the first poster by itself once an explicit search returns posters.
 */
package com.privonia.app.ui.tv

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.aspectRatio
import coil.compose.AsyncImage
import com.privonia.domain.model.Channel
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.BuildConfig
import com.privonia.app.R
import com.privonia.app.ui.common.DiagnosticsDialog
import com.privonia.app.ui.common.ReferralBar
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

// TV panels: Search, Favorites and Settings, navigable with a D-pad remote.

/**
 * Widens the content by [by] and shifts it to the start, so it bleeds into the
 * parent's start padding.
 */
private fun Modifier.bleedStart(by: Dp): Modifier = layout { measurable, constraints ->
    val byPx = by.roundToPx()
    val widened = constraints.copy(
        minWidth = constraints.minWidth + byPx,
        maxWidth = constraints.maxWidth + byPx,
    )
    val placeable = measurable.measure(widened)
    layout(constraints.maxWidth, placeable.height) {
        placeable.place(-byPx, 0)
    }
}

/**
 * True when the platform reports a speech recognition service or when at least one activity
 * resolves ACTION_RECOGNIZE_SPEECH. Any exception thrown by either check turns into false. The
 * button launches the activity intent, so the first check alone can show the button with no
 * activity to start, and that launch is wrapped in runCatching below.
 */
fun hasVoiceSearch(context: Context): Boolean = runCatching {
    SpeechRecognizer.isRecognitionAvailable(context) ||
        context.packageManager
            .queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
            .isNotEmpty()
}.getOrDefault(false)

/**
 * Section key used for every searchSection and searchSectionMore call here and for reading the
 * matching entry back out of sectionSearch, so all of these must use the same string.
 */
private const val SEARCH_SECTION = "Películas"
/**
 * Passed unchanged as the last argument of each searchSection call in this file.
 */
private val SEARCH_LOCAL = listOf("Películas", "Series", "Kids", "Anime", "Destacados")

/**
 * Search: a text field, an optional voice button and a "Search" button.
 * Starts empty; when you type (debounce) it searches by itself.
 */
@Composable
fun TvSearchPanel(
    viewModel: HomeViewModel,
    firstFocus: FocusRequester,
    onOpenDetail: (String) -> Unit,
    onOpenChannel: (String) -> Unit,
) {
    // Four pieces of state drive the panel. query is the field text and submitted is the last
    // trimmed text sent to searchSection. jumpTo names the search that should move focus to the
    // first poster, and focusedFor the search that already did. Searches start from three places:
    // text pushed through tvPendingQuery, the typing debounce, and search(), which the button, the
    // IME action and voice results share.
    val context = LocalContext.current
    val sections by viewModel.sectionSearch.collectAsStateWithLifecycle()
    val channels by viewModel.channelGroups.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf("") }
    // Computed once while the panel stays composed, so a recognizer installed while it is shown
    // does not add the button until the panel is composed again.
    val voiceSearch = remember { hasVoiceSearch(context) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Search the first result was focused for, and the search that asks for that jump.
    var focusedFor by remember { mutableStateOf("") }
    // Set by pushed text and by search() but never by the debounce, so results that come only from
    // typing leave focus in the field.
    var jumpTo by remember { mutableStateOf("") }

    // Text pushed from elsewhere in the app → show it, submit immediately,
    // and jump focus to the first option.
    val pending by viewModel.tvPendingQuery.collectAsStateWithLifecycle()
    LaunchedEffect(pending) {
        // A null value means nothing is pending and ends the effect at once.
        val pq = pending ?: return@LaunchedEffect
        // Cleared first so the same text is not applied twice. No suspension point follows, so the
        // rest of this block still runs before the key change restarts the effect, which then sees
        // null and returns.
        viewModel.tvPendingQuery.value = null
        query = pq
        // Setting submitted to the trimmed text before the new query is seen makes the debounce
        // return early. For example, pushed " abc " gives query " abc " and submitted "abc"; the
        // debounce trims query to "abc", finds it equal and sends no second request.
        submitted = pq.trim()
        jumpTo = submitted
        viewModel.searchSection(SEARCH_SECTION, submitted, SEARCH_LOCAL)
        keyboard?.hide()
    }

    // Debounce: search by itself a moment after you stop typing.
    LaunchedEffect(query) {
        // Each edit restarts this effect and cancels the pending delay, so only text left
        // unchanged for 800 ms is searched. Typing "ab" then "abc" within that time sends one
        // request, for "abc". Texts shorter than two characters and the text already submitted are
        // skipped.
        val q = query.trim()
        if (q.length < 2 || q == submitted) return@LaunchedEffect
        delay(800)
        // Unlike search(), this does not set jumpTo, so debounced results appear without pulling
        // focus out of the field.
        submitted = q
        viewModel.searchSection(SEARCH_SECTION, q, SEARCH_LOCAL)
    }

    // Shared by the Search button, the IME search action and voice results; blank or
    // whitespace-only input does nothing at all.
    fun search(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        keyboard?.hide()
        // Moves focus one step down right away, before any results exist; the later jump to the
        // first poster is done by the effect in the results branch.
        focusManager.moveFocus(FocusDirection.Down)
        submitted = q
        // The jump to the first movie happens once its results arrive.
        jumpTo = q
        // Skips the request when the section already holds this exact query, for instance after
        // the debounce sent it. Typing "abc", waiting, then pressing Search only sets jumpTo. A
        // missing section counts as different and triggers the request.
        val existing = sections[SEARCH_SECTION]
        if (existing?.query != q) viewModel.searchSection(SEARCH_SECTION, q, SEARCH_LOCAL)
    }

    val firstResult = remember { FocusRequester() }
    // Reads only the first entry of the recognizer's results list. A cancelled attempt or a blank
    // result leaves the query untouched.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val spoken = res.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (!spoken.isNullOrBlank()) {
            query = spoken
            // Setting query and then calling search() makes submitted equal the trimmed text, so
            // the debounce started by the query change sends nothing.
            search(spoken)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = TvSafe.vertical),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            text = stringResource(R.string.tv_search),
            color = XtText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 24.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = TvSafe.horizontal),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvSearchInput(
                query,
                { query = it },
                stringResource(R.string.tv_search_placeholder),
                { search(query) },
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = 620.dp)
                    .fillMaxWidth(),
                height = 60.dp,
                fontSize = 19.sp,
                requester = firstFocus,
            )
            // The microphone button is only composed when hasVoiceSearch returned true.
            if (voiceSearch) {
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .tvFocusable(30.dp, onClick = {
                            runCatching {
                                // Any exception from launching, such as no activity handling the
                                // intent, is dropped by runCatching and the screen stays as it
                                // was.
                                voiceLauncher.launch(
                                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        .putExtra(
                                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                                        )
                                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
                                        .putExtra(
                                            RecognizerIntent.EXTRA_PROMPT,
                                            AppLanguage.str(R.string.tv_voice_prompt),
                                        ),
                                )
                            }
                        })
                        .clip(RoundedCornerShape(30.dp))
                        .background(XtAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Mic, stringResource(R.string.tv_voice_search), tint = Color.White)
                }
            }
            // The Search button takes the primary style only when no microphone button sits beside
            // it.
            TvButton(stringResource(R.string.tv_search), primary = !voiceSearch) {
                search(query)
            }
        }

        // Blank submitted shows the hint instead of results. Pushed text that trims to empty also
        // leads here.
        if (submitted.isBlank()) {
            Text(
                text = if (voiceSearch) stringResource(R.string.tv_search_hint_voice)
                else stringResource(R.string.tv_search_hint),
                color = XtTextSecondary,
                fontSize = 17.sp,
                modifier = Modifier.padding(start = 24.dp),
            )
        } else {
            // Channels come from the loaded groups (immediate), movies from the
            // paginated section search.
            val needle = remember(submitted) { SearchText.Query(submitted) }
            // Channels are flattened across every group and deduplicated by id, so a channel
            // listed in several groups appears once. Whether a name matches is decided by
            // SearchText.Query.matches. The list is recomputed only when the groups or the
            // submitted text change.
            val matchedChannels = remember(channels, submitted) {
                channels.flatMap { it.channels }.distinctBy { it.id }.filter {
                    needle.matches(it.name)
                }
            }
            // Results stored for an older query are ignored until the section reports the current
            // one, so a slow earlier request never shows under the new text.
            val section = sections[SEARCH_SECTION]?.takeIf { it.query == submitted }
            val items = section?.items.orEmpty()
            // A null section also counts as loading, because null != false. Loading only turns
            // false once a section for this query reports it.
            val loading = section?.loading != false
            // Once movies arrive for a submitted search, focus the first one.
            if (items.isNotEmpty() && jumpTo == submitted && focusedFor != submitted) {
                // The jump needs posters present, a jump asked for this text and no earlier jump
                // for it. Once focusedFor is set, the condition turns false and this effect leaves
                // composition, so each submitted text jumps at most once.
                LaunchedEffect(submitted) {
                    // Short delay so the list settles.
                    delay(150)
                    // requestFocus throws if firstResult is not attached yet. The failure is
                    // dropped and focusedFor stays unchanged.
                    runCatching { firstResult.requestFocus() }.onSuccess {
                        focusedFor = submitted
                    }
                }
            }

            // Movies continue to paginate when nearing the end.
            val resultsGrid = rememberLazyGridState()
            // Restarts for each submitted text. snapshotFlow emits only when the pair changes. A
            // request fires when the last visible index is within 8 of the total: with 40 items,
            // index 32 triggers it because 32 >= 40 - 8. totalItemsCount also counts the live row
            // and the title item, not just posters. An empty grid, total 0, never requests.
            LaunchedEffect(submitted) {
                snapshotFlow {
                    val layoutInfo = resultsGrid.layoutInfo
                    // With nothing visible the index falls back to 0.
                    val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    last to layoutInfo.totalItemsCount
                }.collect { (last, total) ->
                    if (total > 0 && last >= total - 8) viewModel.searchSectionMore(SEARCH_SECTION)
                }
            }
            // Columns are fixed at 120 dp, so the number of posters per line depends on the width
            // left after padding.
            LazyVerticalGrid(
                columns = GridCells.FixedSize(120.dp),
                state = resultsGrid,
                contentPadding = PaddingValues(start = 24.dp, end = TvSafe.horizontal, bottom = TvSafe.vertical + 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Live first, only when there are matches.
                if (matchedChannels.isNotEmpty()) {
                    // Spans the whole line so the channel row sits above the posters instead of
                    // filling a single cell.
                    item(key = "res-live", span = { GridItemSpan(maxLineSpan) }) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                text = stringResource(R.string.tv_live_count, matchedChannels.size),
                                color = XtTextSecondary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                // Keyed by channel id, which the distinctBy above keeps unique
                                // within this row.
                                items(matchedChannels, key = { it.id }) { channel ->
                                    TvChannelCard(channel = channel, modifier = Modifier.width(240.dp), onOpen = onOpenChannel)
                                }
                            }
                        }
                    }
                }
                // Movies: header after Live, then the posters; the first poster
                // takes the results focus.
                item(key = "res-vod-title", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        text = when {
                            // With posters, it shows their count and a still-loading or done note.
                            // With none yet and still loading, it shows the searching-movies text.
                            // With a finished section and no posters, it shows the no-results
                            // text.
                            items.isNotEmpty() -> stringResource(
                                R.string.tv_movie_matches,
                                items.size,
                                if (loading) stringResource(R.string.tv_more_loading) else stringResource(R.string.tv_results_done),
                            )
                            loading -> stringResource(R.string.tv_searching_movies, submitted)
                            section != null -> stringResource(R.string.tv_search_no_results, submitted)
                            else -> stringResource(R.string.tv_searching)
                        },
                        color = XtTextSecondary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Only the poster at index 0 receives firstResult, the target of the jump effect
                // above.
                itemsIndexed(items, key = { _, it -> it.contentId }) { index, item ->
                    TvPosterCard(
                        item = item,
                        focusRequester = if (index == 0) firstResult else null,
                        onFocused = {},
                        onOpen = { onOpenDetail(item.contentId) },
                    )
                }
            }
        }
    }
}

/**
 * Lists favorite channels, then favorite movies, from two view-model flows, or an empty message
 * when both are empty. firstFocus goes to the first channel when there are channels, otherwise to
 * the first movie. With no favorites it is attached to nothing.
 */
@Composable
fun TvFavoritesPanel(
    viewModel: HomeViewModel,
    firstFocus: FocusRequester,
    onOpenChannel: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    val movies by viewModel.vodFavorites.collectAsStateWithLifecycle()
    val channels by viewModel.liveFavorites.collectAsStateWithLifecycle()
    val hasFavorites = movies.isNotEmpty() || channels.isNotEmpty()
    // Focus the first favorite once there are any.
    LaunchedEffect(hasFavorites) {
        // Runs on first composition and again each time favorites appear or all disappear. The
        // delay lets the rows compose first, and the exception thrown when no card holds
        // firstFocus is dropped.
        delay(150)
        runCatching { firstFocus.requestFocus() }
    }
    // focusRestorer on this column and on each row sends focus back to the child that last had it
    // when focus re-enters, rather than to the first one.
    LazyColumn(
        contentPadding = PaddingValues(top = TvSafe.vertical, bottom = TvSafe.vertical + 16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier
            .fillMaxSize()
            .focusRestorer(),
    ) {
        item {
            Text(
                text = stringResource(R.string.tv_favorites),
                color = XtText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 24.dp),
            )
        }
        if (movies.isEmpty() && channels.isEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.tv_favorites_empty),
                    color = XtTextSecondary,
                    fontSize = 17.sp,
                    modifier = Modifier.padding(start = 24.dp),
                )
            }
        }
        if (channels.isNotEmpty()) {
            item {
                Column {
                    Text(
                        text = stringResource(R.string.tv_channels),
                        color = XtText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 24.dp),
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.focusRestorer(),
                    ) {
                        items(channels, key = { it.id }) { channel ->
                            TvChannelCard(
                                channel = channel,
                                onOpen = onOpenChannel,
                                modifier = Modifier.then(
                                    if (channel.id == channels.first().id) {
                                        // Only the card whose id equals the first channel's id
                                        // gets the panel's first focus.
                                        Modifier.focusRequester(firstFocus)
                                    } else {
                                        Modifier
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
        if (movies.isNotEmpty()) {
            item {
                Column {
                    Text(
                        text = stringResource(R.string.tv_my_list),
                        color = XtText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 24.dp),
                    )
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.focusRestorer(),
                    ) {
                        items(movies, key = { it.contentId }) { movie ->
                            TvPosterCard(
                                item = movie,
                                // The channel row owns the first focus when it is shown.
                                focusRequester = if (channels.isEmpty() && movie.contentId == movies.first().contentId) firstFocus else null,
                                onFocused = {},
                                onOpen = { onOpenDetail(movie.contentId) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Audio and subtitle language codes live in the xt_settings SharedPreferences under audio_pref and
 * sub_pref, default "es", and are written on each chip click. Subtitle size, the adult flag and
 * whether a parental code exists come from the view model. firstFocus lands on the selected audio
 * chip through TvSettingChips.
 */
@Composable
fun TvSettingsPanel(viewModel: HomeViewModel, firstFocus: FocusRequester) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle. audio and subs are read from it once, then
    // updated together with the file on each click.
    val prefs = remember { context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE) }
    var audio by remember { mutableStateOf(prefs.getString("audio_pref", "es") ?: "es") }
    var subs by remember { mutableStateOf(prefs.getString("sub_pref", "es") ?: "es") }
    val subtitleSize by viewModel.subtitleSize.collectAsStateWithLifecycle()
    val adultEnabled by viewModel.adultEnabled.collectAsStateWithLifecycle()
    val codeSet by viewModel.parentalCodeSet.collectAsStateWithLifecycle()
    var diagnostics by remember { mutableStateOf(false) }
    var pinPrompt by remember { mutableStateOf(false) }

    // Requests firstFocus once after a short delay so the selected audio chip is composed;
    // failures are dropped.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { firstFocus.requestFocus() }
    }
    // Pairs of stored code and shown label: the code is what gets persisted and compared, the
    // label is what the chip displays.
    val audioOptions = listOf(
        "es" to stringResource(R.string.tv_lang_spanish),
        "en" to stringResource(R.string.tv_lang_english),
        "pt" to stringResource(R.string.tv_lang_portuguese),
        "ja" to stringResource(R.string.tv_lang_japanese),
    )
    val subOptions = listOf(
        "off" to stringResource(R.string.tv_subs_off),
        "es" to stringResource(R.string.tv_lang_spanish),
        "en" to stringResource(R.string.tv_lang_english),
    )
    // The view model keeps the chip index as the subtitle size (0.5x … 3x, as in the player).
    val sizeLabels = listOf("0.5x", "1x", "1.5x", "2x", "2.5x", "3x")

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .focusRestorer(),
        contentPadding = PaddingValues(start = 24.dp, top = TvSafe.vertical, end = TvSafe.horizontal, bottom = TvSafe.vertical + 16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            Text(
                text = stringResource(R.string.tv_settings),
                color = XtText,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // With a null action label no button is drawn, so the empty click lambda is never called.
        item {
            TvActionRow(
                title = AppLanguage.str(R.string.account_section),
                subtitle = AppLanguage.str(R.string.tv_account_subtitle),
                actionLabel = null,
            ) {}
        }
        item {
            // A stored code missing from the list gives index -1, which is coerced to 0. A stored
            // "fr" therefore highlights the first chip, while the preference itself stays "fr"
            // until a chip is clicked.
            TvSettingChips(
                label = stringResource(R.string.tv_pref_audio),
                hint = stringResource(R.string.tv_pref_audio_hint),
                options = audioOptions.map { it.second },
                selected = audioOptions.indexOfFirst { it.first == audio }.coerceAtLeast(0),
                firstFocus = firstFocus,
            ) { index ->
                val value = audioOptions[index].first
                audio = value
                // The core-ktx edit helper applies asynchronously by default, since commit is
                // false.
                prefs.edit { putString("audio_pref", value) }
            }
        }
        item {
            TvSettingChips(
                label = stringResource(R.string.tv_subtitles),
                hint = stringResource(R.string.tv_subs_subtitle),
                options = subOptions.map { it.second },
                selected = subOptions.indexOfFirst { it.first == subs }.coerceAtLeast(0),
                firstFocus = null,
            ) { index ->
                val value = subOptions[index].first
                subs = value
                prefs.edit { putString("sub_pref", value) }
            }
        }
        item {
            // The view-model value is used directly as the chip index and clamped only for
            // display. 9 shows "3x" and -1 shows "0.5x"; the stored value changes only when a chip
            // is clicked.
            TvSettingChips(
                label = stringResource(R.string.tv_subtitle_size),
                hint = stringResource(R.string.tv_sub_size_subtitle),
                options = sizeLabels,
                selected = subtitleSize.coerceIn(0, sizeLabels.lastIndex),
                firstFocus = null,
            ) { index -> viewModel.setSubtitleSize(index) }
        }
        item { TvSettingsUiSizeItem(context) }
        item { TvSettingsLanguageItem(context) }
        item {
            TvActionRow(
                title = AppLanguage.str(R.string.tv_device_title),
                subtitle = AppLanguage.str(R.string.tv_device_subtitle),
                actionLabel = null,
            ) {}
        }
        item {
            // Subtitle and button text swap with adultEnabled, and the click either re-enables the
            // filter directly or opens the PIN dialog.
            TvActionRow(
                title = stringResource(R.string.tv_adult_content),
                subtitle = if (adultEnabled) AppLanguage.str(R.string.tv_parental_off_hint)
                else AppLanguage.str(R.string.tv_parental_on_hint),
                actionLabel = if (adultEnabled) stringResource(R.string.tv_enable_filter)
                else stringResource(R.string.tv_disable_filter),
            ) {
                // Turning the filter back on needs no code; turning it off asks for the PIN.
                if (adultEnabled) viewModel.setAdultEnabled(false, "") else pinPrompt = true
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
        item {
            Text(
                stringResource(R.string.tv_about),
                color = XtText,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item {
            Text(
                stringResource(R.string.tv_version, BuildConfig.VERSION_NAME),
                color = XtTextSecondary,
                fontSize = 15.sp,
            )
        }
        item {
            TvButton(stringResource(R.string.tv_view_diagnostics), primary = false, onClick = { diagnostics = true })
        }
        item {
            Text(
                stringResource(R.string.tv_copyright),
                color = XtTextSecondary,
                fontSize = 15.sp,
            )
        }
    }
    // Both dialogs are composed outside the list and driven by flags that its items set.
    if (diagnostics) {
        DiagnosticsDialog(onDismiss = { diagnostics = false })
    }
    if (pinPrompt) {
        // Title and hint depend on whether a parental code already exists: entering it versus
        // creating one. The dialog closes only when setAdultEnabled returns true, and that same
        // result goes back to the dialog to show or hide the wrong-code text.
        TvPinDialog(
            title = if (codeSet) {
                stringResource(R.string.tv_parental_code)
            } else {
                stringResource(R.string.tv_create_parental_code)
            },
            hint = if (codeSet) {
                stringResource(R.string.tv_parental_code_hint)
            } else {
                stringResource(R.string.tv_parental_code_min)
            },
            onSubmit = { pin ->
                val ok = viewModel.setAdultEnabled(true, pin)
                if (ok) pinPrompt = false
                ok
            },
            onDismiss = { pinPrompt = false },
        )
    }
}

/**
 * Labelled row of selectable chips.
 */
@Composable
internal fun TvSettingChips(
    label: String,
    hint: String?,
    options: List<String>,
    selected: Int,
    firstFocus: FocusRequester?,
    onSelect: (Int) -> Unit,
) {
    // The chip at selected is both highlighted and given firstFocus, so focus entering the row
    // lands on the current choice. An index outside options highlights nothing and attaches the
    // requester to no chip. onSelect receives the clicked index, and the caller decides what to
    // store.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier,
    ) {
        Text(
            text = label,
            color = XtText,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A null hint leaves out the second line entirely.
        if (hint != null) {
            Text(text = hint, color = XtTextSecondary, fontSize = 15.sp)
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            itemsIndexed(options) { index, label ->
                SettingChip(
                    label = label,
                    selected = index == selected,
                    focusRequester = if (index == selected) firstFocus else null,
                    onClick = { onSelect(index) },
                )
            }
        }
    }
}

/**
 * Parental-code dialog: dark card with a digits-only masked field (up to 8
 * digits) and OK / Cancel buttons.
 */
@Composable
private fun TvPinDialog(
    title: String,
    hint: String,
    onSubmit: (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // pin and rejected live inside this composition, so each time the caller shows the dialog
    // again it starts with an empty field and no error.
    var pin by remember { mutableStateOf("") }
    var rejected by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Focuses the field after a short delay so the dialog window exists; failures are dropped.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { focus.requestFocus() }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(480.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(XtSurface)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, color = XtText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Text(hint, color = XtTextSecondary, fontSize = 16.sp)
            var focused by remember { mutableStateOf(false) }
            // Non-digits are removed and the result is cut to 8 characters, so pasting
            // "12a34567890" stores "12345678". Any edit also hides the wrong-code message.
            BasicTextField(
                value = pin,
                onValueChange = {
                    pin = it.filter(Char::isDigit).take(8)
                    rejected = false
                },
                singleLine = true,
                textStyle = TextStyle(color = XtText, fontSize = 24.sp),
                cursorBrush = SolidColor(XtAccent),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { rejected = !onSubmit(pin) }),
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onFocusChanged { focused = it.isFocused }
                    .clip(RoundedCornerShape(14.dp))
                    .background(XtSurface2)
                    .border(3.dp, if (focused) XtAccent else Color.Transparent, RoundedCornerShape(14.dp))
                    .padding(horizontal = 18.dp, vertical = 14.dp),
            )
            if (rejected) {
                Text(stringResource(R.string.tv_wrong_code), color = XtAccent, fontSize = 15.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // The IME Done action and OK both submit the current pin. rejected becomes the
                // inverse of onSubmit's answer, so true hides the message and false shows it.
                TvButton(stringResource(R.string.tv_ok), primary = true, onClick = { rejected = !onSubmit(pin) })
                // Cancel and a back or outside dismissal both call onDismiss; closing the dialog
                // is left to the caller.
                TvButton(stringResource(R.string.tv_cancel), primary = false, onClick = onDismiss)
            }
        }
    }
}

/**
 * A compact search field and button that pass trimmed, non-empty text to onSubmit, then clear the
 * field. Blank text is ignored. It keeps no results and has no debounce.
 */
@Composable
fun TvHeaderSearch(onSubmit: (String) -> Unit, modifier: Modifier = Modifier) {
    var query by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val submit: () -> Unit = {
            val q = query.trim()
            if (q.isNotEmpty()) {
                onSubmit(q)
                // Cleared only after onSubmit has received the text.
                query = ""
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvSearchInput(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.tv_header_search_placeholder),
                onSearch = submit,
                modifier = Modifier.width(400.dp),
                height = 52.dp,
                fontSize = 17.sp,
                tone = Color(0xCC1A1A20),
            )
            TvButton(stringResource(R.string.tv_search), true, Modifier, true, onClick = submit)
        }
        ReferralBar(true)
    }
}

/** One chip of a settings row: accent when selected, white ring on focus. */
@Composable
internal fun SettingChip(label: String, selected: Boolean, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // The optional requester is attached ahead of tvFocusable so callers can move focus straight
    // to this chip. Clip and background come after it and fill the rounded shape.
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .tvFocusable(22.dp, 1.08f, Color.White, onClick = onClick)
            .clip(RoundedCornerShape(22.dp))
            .background(if (selected) XtAccent else XtSurface2)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = XtText,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Settings row with a title, a subtitle and an optional action button. */
@Composable
internal fun TvActionRow(title: String, subtitle: String, actionLabel: String?, onClick: () -> Unit) {
    // The text column takes the remaining width through weight, which pushes the optional compact
    // button to the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = XtText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = XtTextSecondary, fontSize = 15.sp)
        }
        if (actionLabel != null) TvButton(actionLabel, primary = false, compact = true, onClick = onClick)
    }
}

/** A channel tile: its logo on a rounded 16:9 card. */
@Composable
internal fun TvChannelCard(channel: Channel, modifier: Modifier = Modifier, onOpen: (String) -> Unit) {
    // The caller's modifier comes before width(160.dp), and in Compose the outer fixed width wins.
    // The search row's width(240.dp) therefore gives 240 dp cards, while favorites, passing none,
    // get 160 dp. Height follows from 16:9, so a 160 dp card is 90 dp tall. A click passes the
    // channel id to onOpen.
    Box(
        modifier = modifier.width(160.dp)
            .aspectRatio(16 / 9f)
            .tvFocusable { onOpen(channel.id) }
            .clip(RoundedCornerShape(12.dp))
            .background(XtSurface2),
        contentAlignment = Alignment.Center,
    ) {
        // Coil loads logoUrl and fits it within 18 dp of padding; the channel name serves as the
        // accessibility description.
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = channel.name,
            modifier = Modifier.fillMaxSize().padding(18.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/** Single-line TV text field with a placeholder; the IME's search action calls [onSearch]. */
@Composable
internal fun TvSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 54.dp,
    fontSize: TextUnit = 17.sp,
    requester: FocusRequester? = null,
    tone: Color? = null,
) {
    // Tracks the field's own focus to switch the 3 dp border between accent and transparent.
    var focused by remember { mutableStateOf(false) }
    // The corner radius is half the height, which gives a pill: a 60 dp field gets 30 dp corners.
    val shape = RoundedCornerShape(height / 2)
    // Text changes go straight to onValueChange with no filtering. When a requester is given, it
    // is attached ahead of the focus listener, and tone replaces the default surface color.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = XtText, fontSize = fontSize),
        cursorBrush = SolidColor(XtAccent),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        modifier = modifier
            .height(height)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(tone ?: XtSurface2)
            .border(3.dp, if (focused) XtAccent else Color.Transparent, shape),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 22.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the value is empty and is drawn before inner(),
                // so typed text sits on top of it.
                if (value.isEmpty()) Text(placeholder, color = XtTextSecondary, fontSize = fontSize, maxLines = 1)
                inner()
            }
        },
    )
}
