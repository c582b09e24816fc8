/*
 * Builds the phone home tab in Compose. It has a header with the brand, the referral bar and a
 * search toggle. Below the header it shows either a debounced search grid or a chip-filtered list
 * made of a hero carousel and content rails. PhoneHomeTab reads all its data from HomeViewModel
 * flows and finds each rail by section title. It keeps the selected chip, the search mode and the
 * query in saveable state. The chip decides which rails the LazyColumn emits, and the helper
 * composables draw those rails and report taps through callbacks. phoneHomeTabRows and the
 * accessors at the end build a similar row list from State objects that a caller passes in.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.EpicTvBrand
import com.privonia.app.ui.common.ReferralBar
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.app.ui.home.RecentKind
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.repository.BannerItem
import com.privonia.data.seed.VodItem
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

/**
 * These chips are always shown, and "Adultos" is added at render time only when adult content is
 * enabled. The same strings are compared against selectedChip in the rail conditions below, so
 * renaming one here silently breaks the matching.
 */
private val phoneChipFilters = listOf("Todos", "Estrenos", "Películas", "Series", "Infantil", "Anime")

// Degradado inferior del hero para que el texto sea legible sobre la imagen.
private val heroGradient = Brush.verticalGradient(
    0.25f to Color(0x000A0A0D),
    1f to Color(0xE60A0A0D),
)

/**
 * onVodDetail receives a contentId. onOpenSection receives a section title such as "Películas" or
 * "Kids". onPlayRecent receives the tapped RecentItem.
 */
@Composable
fun PhoneHomeTab(
    viewModel: HomeViewModel,
    onVodDetail: (String) -> Unit,
    onOpenSection: (String) -> Unit,
    onPlayRecent: (RecentItem) -> Unit,
) {
    // Every flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED. Each new emission recomposes the tab.
    val vodSections by viewModel.vodSections.collectAsStateWithLifecycle()
    val banners by viewModel.banners.collectAsStateWithLifecycle()
    val heroReady by viewModel.heroReady.collectAsStateWithLifecycle()
    val curated by viewModel.curated.collectAsStateWithLifecycle()
    val recents by viewModel.recents.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteIds.collectAsStateWithLifecycle()
    val adultEnabled by viewModel.adultEnabled.collectAsStateWithLifecycle()
    var selectedChip by rememberSaveable { mutableStateOf("Todos") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }

    // === Rieles jerárquicos (resueltos sobre la lista de secciones, no fijos) ===
    val destacados = vodSections.find { it.title == "Destacados" }?.items ?: emptyList()
    // Each rail is looked up by exact title, and only the first section with that title is used. A
    // missing title gives an empty list, and the rail composables then draw nothing for it.
    val peliculas = vodSections.find { it.title == "Películas" }?.items ?: emptyList()
    val series = vodSections.find { it.title == "Series" }?.items ?: emptyList()
    val kids = vodSections.find { it.title == "Kids" }?.items ?: emptyList()
    val anime = vodSections.find { it.title == "Anime" }?.items ?: emptyList()
    val adultos = vodSections.find { it.title == "Adultos" }?.items ?: emptyList()

    // Sección asociada al chip activo.
    val sectionKey = when (selectedChip) {
        "Películas" -> "Películas"
        "Series" -> "Series"
        "Infantil" -> "Kids"
        "Anime" -> "Anime"
        "Adultos" -> "Adultos"
        else -> "Destacados"
    }
    // Turning adult content off removes its chip, so a selection of it goes back to "Todos".
    LaunchedEffect(adultEnabled) { if (!adultEnabled && selectedChip == "Adultos") selectedChip = "Todos" }

    Column(modifier = Modifier.fillMaxSize()) {
        // === Header de la app ===
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EpicTvBrand()
            // This weighted empty Box pushes the referral bar and the search button to the right
            // edge.
            Box(Modifier.weight(1f))
            ReferralBar(false, compact = true)
            // Closing search also clears the query, so reopening it starts from the hint text with
            // no stale results.
            IconButton(onClick = {
                searching = !searching
                if (!searching) query = ""
            }) {
                // Both the icon and its accessibility label follow searching: the close icon while
                // the field is open, the search icon otherwise.
                Icon(
                    if (searching) Icons.Filled.Close else Icons.Filled.Search,
                    contentDescription = stringResource(
                        if (searching) R.string.phone_close_search else R.string.search
                    ),
                    modifier = Modifier.size(22.dp),
                    tint = XtText,
                )
            }
        }

        // While searching, the chips and rails are replaced by the search field, a status line and
        // a results grid.
        if (searching) {
            PhoneSearchField(
                query,
                { query = it },
                stringResource(R.string.phone_search_movies_series),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // === Búsqueda por sección con debounce ===
            // Los resultados parciales de cada sección se muestran según llegan.
            val sectionSearches by viewModel.sectionSearch.collectAsStateWithLifecycle()
            // The effect is keyed on query, so every keystroke cancels the running effect,
            // including its delay, and starts a new one. Only a query left unchanged for 450 ms
            // reaches searchSection. For example, typing "ma" then "mat" within 450 ms issues a
            // single search, for "mat".
            LaunchedEffect(query) {
                delay(450) // debounce: un nuevo query cancela la espera anterior
                // Remote search covers only Películas and Series, with one call per section using
                // the trimmed query.
                for (sectionTitle in listOf("Películas", "Series")) {
                    viewModel.searchSection(sectionTitle, query.trim())
                }
            }
            // Only section results whose recorded query equals the current trimmed query are kept.
            // This way, answers to an earlier query that arrive late are ignored.
            val relevant = sectionSearches.values.filter { it.query == query.trim() }
            // The search counts as loading when the query has text and either no section has
            // answered for it yet or at least one section is still loading.
            val anyLoading = query.isNotBlank() && (relevant.isEmpty() || relevant.any { it.loading })
            // Remote hits come first, followed by local name matches from every loaded section.
            // The list is deduplicated by contentId, keeping the first copy so remote entries win,
            // and then capped at 60. For example, 40 remote and 30 local items with 5 shared give
            // 65 distinct items, which are cut to 60. A blank query gives an empty list.
            val results = remember(query, vodSections, relevant) {
                if (query.isBlank()) emptyList()
                else {
                    val fromSearch = relevant.flatMap { it.items }
                    val fromRails = vodSections.flatMap { it.items }
                        .filter { SearchText.matches(it.name, query) }
                    (fromSearch + fromRails).distinctBy { it.contentId }.take(60)
                }
            }

            // The status line shows the hint for a blank query. It shows "searching" only while
            // nothing has been found and a search is still pending. Otherwise it shows the count,
            // which can be 0 once every section has answered.
            Text(
                text = when {
                    query.isBlank() -> stringResource(R.string.phone_search_hint_catalog)
                    results.isEmpty() && anyLoading -> stringResource(R.string.phone_searching)
                    else -> stringResource(R.string.phone_results_count, results.size.toString())
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelMedium,
                color = XtTextSecondary,
            )
            // Adaptive columns fit as many cells of at least 104 dp as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 104.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The contentId keys are unique here because results were deduplicated on
                // contentId. LazyVerticalGrid rejects duplicate keys.
                items(results, key = { it.contentId }) { item ->
                    PosterCard(item, onVodDetail)
                }
            }
        } else {
            // === Filtros (chips) ===
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip list is rebuilt from adultEnabled on each composition. This matches the
                // LaunchedEffect above, which resets a selected "Adultos" chip when adult content
                // is turned off.
                val chips = phoneChipFilters + (if (adultEnabled) listOf("Adultos") else emptyList())
                items(chips) { chip ->
                    val selected = chip == selectedChip
                    // The selected chip gets an accent background and dark text. Tapping a chip
                    // sets selectedChip, which recomposes the list with the rails allowed for that
                    // chip.
                    Text(
                        text = chip,
                        color = if (selected) Color(0xFF0A0A0D) else XtText,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) XtAccent else XtSurface2)
                            .navClick { selectedChip = chip }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }

            // === Lista ===
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // Sin banners se usan los primeros destacados como hero.
                val heroItems = if (banners.isNotEmpty()) {
                    banners
                } else {
                    // Up to five Destacados items are converted to BannerItem. Their image comes
                    // from backdropUrl, falling back to posterUrl.
                    destacados.take(5).map {
                        BannerItem(
                            it.contentId,
                            it.name,
                            "",
                            it.year,
                            it.score,
                            it.tags,
                            it.description,
                            it.backdropUrl ?: it.posterUrl ?: "",
                            it.contentType,
                        )
                    }
                }
                // A hero-sized placeholder appears only while there are no banners and heroReady
                // is false. After heroReady turns true, the Destacados fallback is used, or no
                // hero at all if that list is empty too.
                if (banners.isEmpty() && !heroReady) {
                    // Hueco del hero mientras cargan los banners
                    item {
                        Box(
                            Modifier
                                .padding(horizontal = 16.dp)
                                .fillMaxWidth()
                                .height(240.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(XtSurface2)
                        )
                    }
                } else if (heroItems.isNotEmpty()) {
                    item {
                        // isFavorite checks the current favoriteIds. A toggle goes to the view
                        // model, and its updated favoriteIds flow recomposes the heart icon.
                        PhoneHeroCarousel(
                            heroItems,
                            isFavorite = { it in favoriteIds },
                            onToggleFavorite = { viewModel.toggleFavoriteId(it) },
                            onOpen = onVodDetail,
                        )
                    }
                }

                // Recientes
                if (recents.isNotEmpty() && selectedChip == "Todos") {
                    item {
                        PhoneRecentRail(recents, onPlayRecent) { viewModel.removeRecent(it) }
                    }
                }
                // Películas (sección 'ver todo')
                if (selectedChip in listOf("Todos", "Estrenos", "Películas")) {
                    item {
                        PhonePosterRail("Películas", peliculas, onOpen = onVodDetail, onSeeAll = { onOpenSection("Películas") })
                    }
                }
                // Top 10 del riel asociado al chip activo
                if (selectedChip in listOf("Todos", "Estrenos", "Películas", "Series", "Infantil", "Anime", "Adultos")) {
                    item {
                        val top10 = when (sectionKey) {
                            "Películas" -> peliculas
                            "Series" -> series
                            "Kids" -> kids
                            "Anime" -> anime
                            "Adultos" -> adultos
                            else -> destacados
                        }.take(10)
                        // "See all" opens the section behind the active chip, not always
                        // Destacados.
                        PhoneTop10Rail(top10, onVodDetail) { onOpenSection(sectionKey) }
                    }
                }
                // Rieles curados; solo en "Todos".
                if (selectedChip == "Todos") {
                    // Curated rows are keyed by title so LazyColumn keeps their scroll state when
                    // rows above them appear or disappear. Curated titles must be unique, because
                    // LazyColumn rejects duplicate keys.
                    curated.forEach { section ->
                        item(key = "cur-${section.title}") {
                            // A null onSeeAll hides the "see all" link on curated rails.
                            PhonePosterRail(section.title, section.items, onOpen = onVodDetail, onSeeAll = null)
                        }
                    }
                }
                // Series (sección 'ver todo')
                if (selectedChip in listOf("Todos", "Estrenos", "Series")) {
                    item {
                        PhonePosterRail("Series", series, onOpen = onVodDetail, onSeeAll = { onOpenSection("Series") })
                    }
                }
                // Kids y Anime (sección 'ver todo')
                if (selectedChip in listOf("Todos", "Infantil")) {
                    item {
                        PhonePosterRail("Kids", kids, onOpen = onVodDetail, onSeeAll = { onOpenSection("Kids") })
                    }
                }
                if (selectedChip in listOf("Todos", "Anime")) {
                    item {
                        PhonePosterRail("Anime", anime, onOpen = onVodDetail, onSeeAll = { onOpenSection("Anime") })
                    }
                }
                if (selectedChip == "Adultos") {
                    item {
                        PhonePosterRail("Adultos", adultos, onOpen = onVodDetail, onSeeAll = { onOpenSection("Adultos") })
                    }
                }
            }
        }
    }
}

// === Tarjeta de póster ===
@Composable
private fun PosterCard(item: VodItem, onOpen: (String) -> Unit) {
    // Each card is pinned to 108 dp wide, whether it sits in a rail or in a grid cell.
    Box(modifier = Modifier.width(108.dp)) {
        com.privonia.app.ui.components.VodCard(item) { onOpen(item.contentId) }
    }
}

// === Hero carousel ===
@Composable
internal fun PhoneHeroCarousel(
    items: List<BannerItem>,
    isFavorite: (String) -> Boolean,
    onToggleFavorite: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    // pageCount is a lambda that is read again on each use, so the pager follows changes in the
    // size of items.
    val pagerState = rememberPagerState(pageCount = { items.size })

    // Autoplay: cada 8 s avanza al siguiente slide.
    LaunchedEffect(items.size) {
        // The loop restarts whenever items.size changes, and it exits at once for 0 or 1 items, so
        // a single slide never animates.
        while (items.size > 1) {
            delay(8_000)
            // Advancing wraps around: on the last of 3 pages, (2 + 1) % 3 = 0 scrolls back to the
            // first page.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % items.size)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(horizontal = 16.dp),
        ) { page ->
            val item = items[page]
            // Tapping anywhere on the slide opens the detail for that item.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(XtSurface2)
                    .navClick { onOpen(item.contentId) },
            ) {
                // The backdrop is cropped to fill the 240 dp card. The gradient drawn over it
                // darkens the bottom so the text stays readable.
                AsyncImage(
                    model = item.backdropUrl,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(Modifier.fillMaxSize().background(heroGradient))

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Badge contextual según tipo
                    val badge = when (item.contentType) {
                        "movie" -> stringResource(R.string.phone_hero_badge_movie)
                        "teleplay" -> stringResource(R.string.phone_hero_badge_series)
                        else -> stringResource(R.string.phone_hero_badge_featured)
                    }
                    // The badge depends on contentType: "movie" gets the movie badge, "teleplay"
                    // the series badge, and any other value the featured badge.
                    Text(
                        text = badge,
                        color = Color(0xFF0A0A0D),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.08.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(XtAccent)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                    Text(
                        text = item.name,
                        color = Color(0xFFF5F5F7),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Meta única: año · IMDb · géneros
                    val meta = listOfNotNull(
                        item.year,
                        item.score.takeIf { it.isNotBlank() }?.let { "IMDb $it" },
                        item.tags,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // The meta line keeps year, "IMDb <score>" (only when the score is non-blank)
                    // and tags. It drops null or blank parts and joins the rest with " · ". For
                    // example, year "2021", score "" and tags "Drama" give "2021 · Drama".
                    Text(
                        text = meta,
                        color = Color(0xFFC9C9D3),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // The wide button opens the detail, the same as tapping the slide. The square
                    // button toggles the item in favourites.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // "Ver ahora": abre el detalle
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(XtAccent)
                                .navClick { onOpen(item.contentId) }
                                .padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The play icon is decorative and has no content description; the text
                            // beside it carries the meaning.
                            Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF0A0A0D))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.phone_watch_now), color = Color(0xFF0A0A0D), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }

                        // "Mi lista": añade/quita de favoritos
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0x24F5F5F7))
                                .navClick { onToggleFavorite(item.contentId) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // fav is read from isFavorite on each recomposition, so the icon
                            // switches between heart and plus once the caller's favourites change.
                            val fav = isFavorite(item.contentId)
                            Icon(
                                if (fav) Icons.Filled.Favorite else Icons.Filled.Add,
                                contentDescription = stringResource(R.string.phone_my_list),
                                modifier = Modifier.size(20.dp),
                                tint = if (fav) XtAccent else Color(0xFFF5F5F7),
                            )
                        }
                    }
                }
            }
        }

        // Indicadores de página (slide activo ancho)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one indicator per item. The current page is drawn 18 dp wide and the others
            // 5 dp, following pagerState.currentPage as the pager moves.
            items.forEachIndexed { idx, _ ->
                val active = idx == pagerState.currentPage
                Box(
                    modifier = Modifier
                        .height(5.dp)
                        .width(if (active) 18.dp else 5.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(if (active) XtAccent else Color(0xFF4A4A57)),
                )
            }
        }
    }
}

// === Riel horizontal de recientes ========================================
@Composable
internal fun PhoneRecentRail(list: List<RecentItem>, onPlay: (RecentItem) -> Unit, onRemove: (RecentItem) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the first 12 recents are shown, keyed by id. Duplicate ids would be rejected by
        // LazyRow.
        items(list.take(12), key = { it.id }) { item ->
            Column(Modifier.width(140.dp).clip(RoundedCornerShape(12.dp)).background(XtSurface2).navClick { onPlay(item) }.padding(10.dp)) {
                Text(item.name, color = XtText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The kind shows as a secondary label under the name, taken from
                // phoneRecentKindLabel.
                Text(phoneRecentKindLabel(item.kind), color = XtTextSecondary, fontSize = 11.sp)
            }
        }
    }
}

// === Riel de pósters verticales ===========================================
@Composable
internal fun PhonePosterRail(title: String, list: List<VodItem>, badgeLabel: String? = null, onOpen: (String) -> Unit, onSeeAll: (() -> Unit)?) {
    // An empty list draws nothing, not even the header, so missing sections take no space.
    if (list.isEmpty()) return

    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The "see all" label is passed only when onSeeAll is non-null, so the header gets a null
        // label and a null action together.
        PhoneSectionHeader(title, onSeeAll?.let { stringResource(R.string.phone_see_all) }, onSeeAll)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(list, key = { it.contentId }) { item ->
                Box {
                    // The optional badge is drawn after the card inside the same Box, so it
                    // overlaps the card.
                    PosterCard(item, onOpen)
                    // The badge, when given, sits on the poster's top-left corner.
                    if (badgeLabel != null) Text(badgeLabel, Modifier.padding(6.dp).clip(RoundedCornerShape(6.dp)).background(XtAccent).padding(horizontal = 6.dp, vertical = 2.dp), color = Color(0xFF0A0A0D), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// === Riel "Top 10 hoy" (marcador numerado) =====================
@Composable
internal fun PhoneTop10Rail(list: List<VodItem>, onOpen: (String) -> Unit, onSeeAll: (() -> Unit)?) {
    // An empty list draws nothing, not even the header.
    if (list.isEmpty()) return

    Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Unlike PhonePosterRail, the "see all" label is always passed, even when onSeeAll is
        // null.
        PhoneSectionHeader(stringResource(R.string.phone_top10_today), stringResource(R.string.phone_see_all), onSeeAll)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // itemsIndexed passes each item's zero-based position along with the item. No key is
            // given, so rows are identified by position.
            itemsIndexed(list) { index, item ->
                Top10RailItem(item, index) { onOpen(it.contentId) }
            }
        }
    }
}

@Composable
private fun phoneRecentKindLabel(kind: RecentKind): String = when (kind) {
    RecentKind.LIVE -> stringResource(R.string.phone_kind_live)
    RecentKind.MOVIE -> stringResource(R.string.phone_kind_movie)
    RecentKind.SERIES -> stringResource(R.string.phone_kind_series)
    RecentKind.KIDS -> stringResource(R.string.phone_section_kids)
    RecentKind.ANIME -> stringResource(R.string.phone_section_anime)
}

// The rows of the home list, built from the rail pieces (HeroCarouselItem, RecentRailItem...): the
// hero, the recents on "Todos", then the rails that the chip in [filter] allows.
internal fun phoneHomeTabRows(
    heroData: List<BannerItem>, favoriteIds: State<List<String>>, favoritesState: State<List<VodItem>>,
    seriesState: State<List<VodItem>>, viewModel: HomeViewModel, onPlayRecent: (RecentItem) -> Unit,
    recents: State<List<RecentItem>>, filter: MutableState<String>, onVodDetail: (String) -> Unit, movies: List<VodItem>,
    onOpenSection: (String) -> Unit, series: List<VodItem>, kids: List<VodItem>, anime: List<VodItem>,
    top10Section: String, popState: State<List<VodItem>>, scope: LazyListScope,
) {
    // The chip is read once, so the rows match the value of filter at the time of the call.
    // Compared with PhoneHomeTab there is no placeholder hero, no curated or Adultos rail, and the
    // Top 10 row is added without a condition.
    val chip = phoneHomeTabFilter(filter)
    // The hero row is added only when heroData is non-empty.
    if (heroData.isNotEmpty()) scope.item { HeroCarouselItem(heroData, favoriteIds, viewModel, onVodDetail) }
    if (chip == "Todos" && phoneHomeTabRecents(recents).isNotEmpty()) scope.item { RecentRailItem(onPlayRecent, viewModel, recents) }
    // The new-movies row uses the same chip set as the Películas rail in PhoneHomeTab.
    if (chip in listOf("Todos", "Estrenos", "Películas")) scope.item { NewMoviesRailItem(movies, onVodDetail, onOpenSection) }
    // The Top 10 row receives every list plus popState's current value, top10Section and filter.
    scope.item { Top10RailItem(movies, series, kids, anime, popState.value, onVodDetail, onOpenSection, top10Section, filter) }
    if (chip in listOf("Todos", "Estrenos", "Series")) scope.item { NewSeriesRailItem(series, onVodDetail, onOpenSection) }
    // The Kids row follows the "Infantil" chip, as in PhoneHomeTab.
    if (chip in listOf("Todos", "Infantil")) scope.item { KidsRailItem(kids, onVodDetail, onOpenSection) }
    if (chip in listOf("Todos", "Anime")) scope.item { AnimeRailItem(anime, onVodDetail, onOpenSection) }
}

// The chip filter, favourite ids and recents that the home list's pieces read and write.
internal fun setPhoneHomeTabFilter(state: MutableState<String>, chip: String) { state.value = chip }
/**
 * Each accessor returns the State's current value. A read inside composition or a snapshot
 * observer is tracked like any other State read, so a change triggers recomposition.
 */
internal fun phoneHomeTabFilter(state: State<String>) = state.value
internal fun phoneHomeTabFavoriteIds(state: State<List<String>>) = state.value
internal fun phoneHomeTabRecents(state: State<List<RecentItem>>) = state.value
