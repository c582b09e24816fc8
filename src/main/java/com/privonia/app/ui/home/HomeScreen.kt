/*
 * Builds the home screen from HomeViewModel state flows, each collected with the lifecycle so that
 * collection stops while the screen is not started. A pill row of tabs sits above a content box:
 * four tabs leave through navigation callbacks, and the rest are stored with selectTab and chosen
 * by a when over selectedTab. The home tab stacks a debounced global search, a hero,
 * continue-watching, a top 10 and poster rails, while the VOD section tabs and the adult tab hand
 * their lists, paging and callbacks to VodSectionScreen. Home and section searches share the
 * sectionSearch map, keyed by HOME_SEARCH or by section title, and adultEnabled, set from the
 * settings tab, decides whether the adult tab appears.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.RecentRemoveButton
import com.privonia.app.ui.common.applyLanguage
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.components.ChannelRow
import com.privonia.app.ui.futbol.FutbolScreen
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.VodSectionScreen
import com.privonia.data.seed.VodItem
import com.privonia.domain.i18n.AppLanguage

/** Clave de la búsqueda global del inicio (no es una columna del servidor: busca en lo cargado). */
private const val HOME_SEARCH = "__home__"

/** Nombre visible de una categoría: el de su pestaña si es una sección VOD conocida. */
internal fun homeCategoryLabel(name: String): String =
    HomeTab.entries.firstOrNull { it.vodSection == name }?.title ?: name

/**
 * Inicio para equipos que no son TV ni teléfono: pestañas arriba; En vivo, Mundo, Pluto y Ultra
 * abren su pantalla, el resto se muestra aquí (inicio con destacado y rieles, secciones, fútbol,
 * favoritos, explorar y ajustes).
 */
@Composable
fun HomeScreen(
    onPlayStream: (String) -> Unit,
    onLive: () -> Unit,
    onDetail: (String) -> Unit,
    onMundo: () -> Unit,
    onPluto: () -> Unit,
    onUltra: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // Tabs routed to a callback in openTab never reach selectTab, so after leaving for one of
    // them, the box below still shows the tab that was selected before.
    val tab by viewModel.selectedTab.collectAsStateWithLifecycle()
    val adultOn by viewModel.adultEnabled.collectAsStateWithLifecycle()
    val sessionExpired by viewModel.sessionExpired.collectAsStateWithLifecycle()
    // Al volver de segundo plano (no en la primera entrada) se renueva la sesión.
    var resumed by remember { mutableStateOf(false) }
    // The block runs on every resume. resumed is kept with remember, not rememberSaveable, so if
    // this composable leaves composition and comes back, its first resume again skips onResumed.
    LifecycleResumeEffect(Unit) {
        if (resumed) viewModel.onResumed()
        resumed = true
        onPauseOrDispose { }
    }
    val tabs = remember(adultOn) { HomeTab.entries.filter { it != HomeTab.ADULT || adultOn } }
    // Shared by the tab row, the See all links and the category tiles, so a tab opened from any of
    // them behaves the same way.
    val openTab: (HomeTab) -> Unit = {
        when (it) {
            HomeTab.LIVE -> onLive()
            HomeTab.MUNDO -> onMundo()
            HomeTab.PLUTO -> onPluto()
            HomeTab.ULTRA -> onUltra()
            else -> viewModel.selectTab(it)
        }
    }
    val playRecent: (RecentItem) -> Unit = { if (it.isLive) onPlayStream(it.id) else onDetail(it.id) }

    Column(Modifier.fillMaxSize().background(XtBackground)) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(tabs) { t ->
                val sel = t == tab
                Text(
                    t.title,
                    Modifier.clip(RoundedCornerShape(50)).background(if (sel) XtAccent else Color.Transparent)
                        .navClick { openTab(t) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (sel) Color.White else XtTextSecondary,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
        // weight(1f) gives the box the height left under the tab row, which bounds the lazy lists
        // and grids inside it.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // The channel value is prefixed, so channel 7 reaches onPlayStream as "futbol~7".
                HomeTab.FUTBOL -> FutbolScreen(onPlayChannel = { onPlayStream("futbol~$it") })
                HomeTab.FAVORITOS -> HomeFavorites(viewModel, onDetail, onPlayStream)
                HomeTab.EXPLORE -> HomeCategories(viewModel, onLive, openTab, Modifier.fillMaxSize())
                HomeTab.SETTINGS -> HomeSettings(viewModel)
                HomeTab.ADULT -> HomeAdult(viewModel, onDetail)
                HomeTab.FEATURED, HomeTab.MOVIES, HomeTab.SERIES, HomeTab.KIDS, HomeTab.ANIME ->
                    HomeSection(tab.vodSection.orEmpty(), viewModel, onDetail)
                else -> HomeContent(viewModel, onDetail, playRecent, onLive, openTab)
            }
        }
    }
    // Sesión vencida y no renovable: modal con Recargar.
    if (sessionExpired) {
        // onDismissRequest does nothing, so back presses and outside taps leave the dialog up
        // until sessionExpired turns false; its only button calls reloadSession.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.home_session_expired)) },
            text = { Text(stringResource(R.string.home_session_expired_msg)) },
            confirmButton = { TextButton(onClick = viewModel::reloadSession) { Text(stringResource(R.string.home_reload)) } },
        )
    }
}

/** Pestaña Inicio: buscador, destacado, seguir viendo, top 10, secciones, rieles curados y categorías. */
@Composable
private fun HomeContent(
    viewModel: HomeViewModel,
    onDetail: (String) -> Unit,
    onRecent: (RecentItem) -> Unit,
    onLive: () -> Unit,
    openTab: (HomeTab) -> Unit,
) {
    val banners by viewModel.banners.collectAsStateWithLifecycle()
    val sections by viewModel.vodSections.collectAsStateWithLifecycle()
    val curated by viewModel.curated.collectAsStateWithLifecycle()
    val recents by viewModel.recents.collectAsStateWithLifecycle()
    // One map holds every section search, keyed by section title, with HOME_SEARCH as the key for
    // this box.
    val searches by viewModel.sectionSearch.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    // Each keystroke restarts the effect and cancels the pending delay, so typing "m", "ma", "mat"
    // within 450 ms sends only "mat". Keying on sections.size also reruns the search when more
    // sections load, so new ones are covered. A blank query is sent too.
    LaunchedEffect(query, sections.size) {
        kotlinx.coroutines.delay(450)
        viewModel.searchSection(HOME_SEARCH, query, sections.map { it.title })
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            query, { query = it }, Modifier.padding(horizontal = 24.dp).width(420.dp), singleLine = true,
            placeholder = { Text(stringResource(R.string.home_search_movies_series), color = XtTextSecondary) },
        )
        // Results replace the whole list only while the query is not blank and a result exists
        // under HOME_SEARCH; a blank query shows the rails whatever the map holds.
        val found = searches[HOME_SEARCH]
        if (query.isNotBlank() && found != null) {
            SearchResults(found.items, onDetail)
            // Returning from the Column lambda skips the LazyColumn, so rails and results are
            // never shown together.
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // Always the first row, so the list stays at the top while the hero and rails load.
            item(key = "hero") {
                // Only the first banner becomes the hero; when there are none, the item keeps its
                // key but draws nothing.
                banners.firstOrNull()?.let { hero ->
                    Box(Modifier.fillMaxWidth().height(320.dp).navClick { onDetail(hero.contentId) }) {
                        AsyncImage(hero.backdropUrl, hero.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, XtBackground))))
                        Column(Modifier.align(Alignment.BottomStart).padding(24.dp).width(560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(hero.name, color = XtText, style = MaterialTheme.typography.displaySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Blank parts are dropped before joining, e.g. year "2021", score ""
                            // and tags "Drama" give "2021 · Drama".
                            Text(listOf(hero.year, hero.score, hero.tags).filter { it.isNotBlank() }.joinToString(" · "), color = XtTextSecondary)
                            Text(hero.description, color = XtTextSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            Button(onClick = { onDetail(hero.contentId) }, colors = ButtonDefaults.buttonColors(containerColor = XtAccent)) {
                                Text(stringResource(R.string.home_more_info))
                            }
                        }
                    }
                }
            }
            if (recents.isNotEmpty()) item(key = "recents") {
                // The renderer is built once per recents list and invoked per index below.
                // onRecent is not a remember key, so the renderer uses the onRecent captured when
                // it was built for that list.
                val content = remember(recents) { RecentRailItemContent(recents, onRecent, viewModel::removeRecent, 220.dp) }
                Rail(stringResource(R.string.home_continue_watching)) {
                    LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Keys by id keep each card's state when entries are removed; two recents
                        // sharing an id would make LazyRow throw on the duplicate key.
                        items(recents.size, key = { recents[it].id }) { content(this, it) }
                    }
                }
            }
            // The top 10 is the first ten items of the first loaded section, paired with
            // zero-based ranks: (0, first), (1, second) and so on. With no sections, or an empty
            // first one, the item is left out.
            sections.firstOrNull()?.items?.take(10)?.takeIf { it.isNotEmpty() }?.let { top ->
                item(key = "top10") { Rail(stringResource(R.string.home_rail_top10)) { Top10Rail(top.withIndex().map { it.index to it.value }, onDetail) } }
            }
            (sections + curated).forEachIndexed { i, section ->
                item(key = "rail-$i") {
                    // A rail links to a tab only when its title equals that tab's vodSection, so a
                    // curated rail whose title matches no tab gets no See all link.
                    val seeAll = HomeTab.entries.firstOrNull { it.vodSection == section.title }
                    // Keys are positions in sections plus curated, e.g. the third rail is rail-2;
                    // an empty rail still holds its key but draws nothing.
                    PosterRail(homeCategoryLabel(section.title), section.items, onDetail, seeAll?.let { { openTab(it) } })
                }
            }
            item(key = "categories") {
                // Reuses the Explore tiles inside the list, passing a plain Modifier where the
                // Explore tab passes fillMaxSize.
                Rail(stringResource(R.string.home_rail_browse_categories)) { HomeCategories(viewModel, onLive, openTab, Modifier) }
            }
        }
    }
}

/**
 * Title row with an optional See all link, then the caller's content below it; weight(1f) on the
 * title pushes the link to the end of the row.
 */
@Composable
private fun Rail(title: String, onSeeAll: (() -> Unit)? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = XtText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (onSeeAll != null) Text(stringResource(R.string.home_see_all), Modifier.navClick(onSeeAll), color = XtAccent)
        }
        content()
    }
}

@Composable
private fun PosterRail(title: String, items: List<VodItem>, onDetail: (String) -> Unit, onSeeAll: (() -> Unit)?) {
    // An empty list returns before Rail, so no title is shown either.
    if (items.isEmpty()) return
    // Rebuilt when items or onDetail change; the renderer turns a tapped item into its contentId
    // before calling onDetail.
    val content = remember(items, onDetail) { PosterRailItemContent(items, { onDetail(it.contentId) }, null) }
    Rail(title, onSeeAll) {
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items.size, key = { items[it].contentId }) { content(this, it) }
        }
    }
}

/** Mosaicos de categorías: las de en vivo abren la pantalla en vivo; las VOD, su pestaña. */
@Composable
private fun HomeCategories(viewModel: HomeViewModel, onLive: () -> Unit, openTab: (HomeTab) -> Unit, modifier: Modifier) {
    val groups by viewModel.channelGroups.collectAsStateWithLifecycle()
    val sections by viewModel.vodSections.collectAsStateWithLifecycle()
    // VOD section titles come first flagged false, then channel group names flagged true, e.g.
    // sections [Movies] and groups [News] give [(Movies, false), (News, true)].
    val entries = remember(groups, sections) { sections.map { it.title to false } + groups.map { it.name to true } }
    val tile = remember(entries) {
        // The first callback ignores which live tile was picked and just opens the live screen.
        // The second opens the tab whose vodSection equals the name, and does nothing when none
        // matches.
        CategoryGridItem(entries, { onLive() }, { name -> HomeTab.entries.firstOrNull { it.vodSection == name }?.let(openTab) })
    }
    LazyRow(modifier, contentPadding = PaddingValues(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(entries.size) { tile.invoke(this, it) }
    }
}

/** Tarjeta de "seguir viendo": imagen, nombre (con episodio), tipo y botón para quitarla. */
@Composable
internal fun RecentCard(item: RecentItem, onClick: () -> Unit, onRemove: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A 16:9 frame; clipping first makes the fill follow the 10 dp corners, and only this box,
        // not the label, takes clicks.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(XtSurface2).navClick(onClick)) {
            // Live images are fitted whole, leaving the surface colour around them; other kinds
            // are cropped to fill the frame.
            AsyncImage(item.imageUrl, item.name, Modifier.fillMaxSize(), contentScale = if (item.isLive) ContentScale.Fit else ContentScale.Crop)
            Text(
                item.kind.label,
                Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(6.dp)).background(XtAccent)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White, style = MaterialTheme.typography.labelSmall,
            )
            RecentRemoveButton(Modifier.align(Alignment.TopEnd).padding(6.dp), onClick = onRemove)
        }
        Text(item.label, color = XtText, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Una sección VOD completa, con su búsqueda, filtros y paginación. */
@Composable
private fun HomeSection(title: String, viewModel: HomeViewModel, onDetail: (String) -> Unit) {
    val sections by viewModel.vodSections.collectAsStateWithLifecycle()
    val paging by viewModel.paging.collectAsStateWithLifecycle()
    val searches by viewModel.sectionSearch.collectAsStateWithLifecycle()
    val filters by viewModel.sectionFilters.collectAsStateWithLifecycle()
    val options by viewModel.filterOptions.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshingSections.collectAsStateWithLifecycle()
    // Null until paging state exists for this title; each paging argument below has a fallback for
    // that case.
    val page = paging[title]
    // Without page state, the total is 0 and load-more is off. A negative totalSize is clamped to
    // 0, a columnId of 0 also turns load-more off, and filters default to an empty SectionFilters
    // when none are stored for the title.
    VodSectionScreen(
        title = homeCategoryLabel(title),
        items = sections.firstOrNull { it.title == title }?.items.orEmpty(),
        onDetail = onDetail,
        totalCount = page?.totalSize?.coerceAtLeast(0) ?: 0,
        canLoadMore = page != null && page.columnId != 0 && !page.finished,
        loadingMore = page?.loading == true,
        onLoadMore = { viewModel.loadMore(title) },
        search = searches[title],
        onSearch = { viewModel.searchSection(title, it) },
        onSearchMore = { viewModel.searchSectionMore(title) },
        filters = filters[title] ?: SectionFilters(),
        options = options,
        onFiltersChange = { viewModel.setSectionFilter(title, it) },
        refreshing = title in refreshing,
        onRefresh = { viewModel.refreshSection(title) },
    )
}

/** Adultos (con el control parental activo): la primera categoría, paginada. */
@Composable
private fun HomeAdult(viewModel: HomeViewModel, onDetail: (String) -> Unit) {
    val adult by viewModel.adultSection.collectAsStateWithLifecycle()
    // Keyed on Unit, so ensureAdultSection runs each time this tab enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.ensureAdultSection() }
    // Reruns whenever the categories list changes, but picks the first category only while nothing
    // is selected (an index below 0).
    LaunchedEffect(adult.categories) { if (adult.selected < 0 && adult.categories.isNotEmpty()) viewModel.selectAdultCategory(0) }
    // While the selected index is out of range, e.g. -1 before the first pick, the title falls
    // back to the adult tab's title. The loading indicator shows during either kind of loading,
    // and search is hidden.
    VodSectionScreen(
        title = adult.categories.getOrNull(adult.selected)?.name ?: HomeTab.ADULT.title,
        items = adult.items, onDetail = onDetail, totalCount = adult.total,
        canLoadMore = !adult.finished, loadingMore = adult.loadingMore || adult.loading,
        onLoadMore = viewModel::loadMoreAdult, showSearch = false,
    )
}

/** Favoritos: canales arriba y títulos en grilla. */
@Composable
private fun HomeFavorites(viewModel: HomeViewModel, onDetail: (String) -> Unit, onPlayStream: (String) -> Unit) {
    val movies by viewModel.vodFavorites.collectAsStateWithLifecycle()
    val channels by viewModel.liveFavorites.collectAsStateWithLifecycle()
    // The empty message appears only when both lists are empty; either list alone still shows the
    // layout.
    if (movies.isEmpty() && channels.isEmpty()) {
        Text(stringResource(R.string.home_favorites_empty), Modifier.padding(24.dp), color = XtTextSecondary)
        return
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Channel rows are emitted directly in the Column, not lazily, so all favourite channels
        // are composed at once above the grid.
        channels.forEach { ch -> ChannelRow(ch, false) { onPlayStream(it.id) } }
        // The grid takes the height left below the channel rows. Adaptive(120.dp) fits as many
        // columns of at least 120 dp as the width allows, e.g. a 500 dp screen minus 48 dp of
        // padding leaves 452 dp, and (452 + 12) / (120 + 12) gives 3 columns.
        LazyVerticalGrid(GridCells.Adaptive(120.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            items(movies.size, key = { movies[it].contentId }) { FavoritesContentItem(movies, onDetail, it) }
        }
    }
}

/** Ajustes: idioma de la app y contenido adulto con código parental. */
@Composable
private fun HomeSettings(viewModel: HomeViewModel) {
    val context = LocalContext.current
    val adultOn by viewModel.adultEnabled.collectAsStateWithLifecycle()
    // Decides whether the dialog asks to create a code or to enter the existing one.
    val codeSet by viewModel.parentalCodeSet.collectAsStateWithLifecycle()
    var asking by remember { mutableStateOf(false) }
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.settings_language), color = XtText, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val current = AppLanguage.preference(context)
            // The auto option's label is resolved here and passed in; each option is a (code,
            // label) pair, highlighted when its code equals the saved preference.
            com.privonia.app.ui.common.languageOptions(stringResource(R.string.language_auto)).forEach { (code, label) ->
                Text(
                    label,
                    Modifier.clip(RoundedCornerShape(50)).background(if (code == current) XtAccent else XtSurface2)
                        .navClick { applyLanguage(context, code) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = XtText,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.home_adult_content), color = XtText, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.home_adult_content_hint), color = XtTextSecondary)
            }
            // Desactivar no pide código; activar lo crea (la primera vez) o lo pide.
            Switch(adultOn, { on ->
                if (on) asking = true
                else viewModel.setAdultEnabled(false, "")
            })
        }
        com.privonia.app.ui.common.CatalogRefreshRow(viewModel)
    }
    if (asking) {
        // Declared inside the if, so the typed code and the error flag are dropped when the dialog
        // closes and start empty the next time it opens.
        var code by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        // setAdultEnabled returns a Boolean: true closes the dialog, and false shows the
        // wrong-code text, which clears again as soon as the code is edited.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(stringResource(if (codeSet) R.string.home_parental_enter else R.string.home_parental_create)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(if (codeSet) R.string.home_parental_enter_hint else R.string.home_parental_create_hint))
                    OutlinedTextField(code, { code = it; wrong = false }, singleLine = true, label = { Text(stringResource(R.string.home_parental_code)) })
                    if (wrong) Text(stringResource(R.string.home_parental_wrong), color = XtAccent)
                }
            },
            confirmButton = {
                TextButton(onClick = { if (viewModel.setAdultEnabled(true, code)) asking = false else wrong = true }) { Text(stringResource(R.string.home_ok)) }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(stringResource(R.string.home_cancel)) } },
        )
    }
}
