package com.privonia.app.ui.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.FavoriteStore
import com.privonia.app.ui.live.LastLiveStore
import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.resetSectionOrder
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.AdultCatalog
import com.privonia.data.repository.BannerItem
import com.privonia.data.repository.EpgRepository
import com.privonia.data.repository.FilterOptions
import com.privonia.data.repository.LiveCategoryCatalog
import com.privonia.data.repository.MundoCatalog
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PagingState
import com.privonia.data.repository.PlutoCatalog
import com.privonia.data.repository.PlutoEpgRepository
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.UltraCatalog
import com.privonia.data.repository.UltraStreamRepository
import com.privonia.data.repository.VodCatalog
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlayUnavailableException
import com.privonia.domain.model.SearchText
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.usecase.PlayChannel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val epgRepository: EpgRepository,
    @ApplicationContext private val context: Context,
    internal val playChannel: PlayChannel,
    internal val vodCatalog: VodCatalog,
    private val adultCatalog: AdultCatalog,
    private val categoryCatalog: LiveCategoryCatalog,
    private val mundoCatalog: MundoCatalog,
    private val plutoCatalog: PlutoCatalog,
    private val plutoEpg: PlutoEpgRepository,
    internal val ultraCatalog: UltraCatalog,
    private val player: PlayerEngine,
    private val recentStore: RecentStore,
    private val favoriteStore: FavoriteStore,
    private val lastLive: LastLiveStore,
) : ViewModel() {

    private var adultLoaded = false
    private var liveGen = 0   // tick de carga de live: descarta el resultado de una carga ya superada
    private var liveJob: Job? = null

    private val settings get() = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)

    fun lastLiveChannelId(): String? = lastLive.lastId()

    val favoriteIds = favoriteStore.favorites
    fun toggleFavoriteId(id: String) = favoriteStore.toggle(id)

    // ── Sesión vencida: al volver a la app se intenta renovar la sesión. Solo si
    //    NO se puede renovar se muestra el modal con botón Recargar.
    val sessionExpired = kotlinx.coroutines.flow.MutableStateFlow(false)

    fun onResumed() {
        viewModelScope.launch {
            // 1) Renueva la sesión ANTES de tocar el catálogo.
            val renewed = com.privonia.data.api.SlbApi.renewSession()
            // If renewal fails, the catalog is not touched; only the modal is raised.
            if (!renewed) {
                android.util.Log.i("RangerStream", "sesión no renovable al volver → modal Recargar")
                sessionExpired.value = true   // no renovó → modal Recargar
                return@launch
            }
            // 2) Recién renovada la sesión, refresca SOLO si el catálogo quedó viejo.
            vodCatalog.refreshIfStale()
        }
    }

    // Indicador "actualizando catálogo…".
    val catalogRefreshing = kotlinx.coroutines.flow.MutableStateFlow(false)

    // Hora de la última actualización (HH:mm) — para informar al usuario.
    val catalogRefreshedAt = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    /** Refresca TODO el catálogo ya. Muestra un indicador y registra la hora.
     *  Mientras hay uno en curso no lanza otro. */
    fun refreshCatalogNow() {
        // The flag is set synchronously, before launch, so a second tap does nothing while a
        // refresh runs.
        if (catalogRefreshing.value) return
        catalogRefreshing.value = true
        viewModelScope.launch {
            try { vodCatalog.refreshNow() }
            finally {
                catalogRefreshing.value = false
                // The time is recorded even if refreshNow throws, as HH:mm in the device locale.
                catalogRefreshedAt.value =
                    java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                        .format(java.util.Date())
            }
        }
    }

    /** El usuario recargó desde el modal: renueva la sesión y vuelve a traer el
     *  catálogo. Si la sesión sigue sin renovarse, vuelve a mostrar el modal. */
    fun reloadSession() {
        // The modal is hidden first and comes back only if renewal fails again.
        sessionExpired.value = false
        viewModelScope.launch {
            if (!com.privonia.data.api.SlbApi.renewSession()) { sessionExpired.value = true; return@launch }
            vodCatalog.refresh()
            // reload does nothing when no channel is current.
            reload()   // y reintenta el stream actual
        }
    }

    // ── Control parental: los adultos SOLO si está activado con el código.
    // El código vive en SharedPreferences del dispositivo. La primera activación
    // CREA el código (mínimo 4 caracteres); después, activar pide ese mismo
    // código. Desactivar no lo pide.
    val adultEnabled = kotlinx.coroutines.flow.MutableStateFlow(
        settings.getBoolean("adult_enabled", false))
    /**
     * This is true when a code was stored at construction. Only the first successful enable
     * changes it here.
     */
    val parentalCodeSet = kotlinx.coroutines.flow.MutableStateFlow(
        settings.getString("parental_code", null) != null)

    fun setAdultEnabled(enabled: Boolean, code: String): Boolean {
        if (!enabled) {
            settings.edit().putBoolean("adult_enabled", false).apply()
            adultEnabled.value = false
            reloadCatalog()
            return true
        }
        val saved = settings.getString("parental_code", null)
        if (saved == null) {
            // Creating a code needs at least 4 characters. A shorter one is refused with no
            // change.
            if (code.length < 4) return false
            // The code and the flag go in one edit, so both are written together.
            settings.edit().putString("parental_code", code).putBoolean("adult_enabled", true).apply()
            parentalCodeSet.value = true
        } else {
            // After the first time, enabling needs the exact stored code. Disabling needs none.
            if (code != saved) return false
            settings.edit().putBoolean("adult_enabled", true).apply()
        }
        adultEnabled.value = true
        reloadCatalog()
        return true
    }

    private fun reloadCatalog() {
        viewModelScope.launch { vodCatalog.refresh() }
    }

    // ── Catálogo en vivo: categorías en vivo + Ultra; las adultas solo con el
    // control parental activado.
    val channelGroups: StateFlow<List<ChannelGroup>> =
        combine(categoryCatalog.observe(), ultraCatalog.observe(), adultEnabled) { live, ultra, adultOn ->
            val groups = combineChannelGroups(live, ultra, adultOn)
            // When adults are off, the groups that liveSection(groups, true) picks are removed by
            // equality.
            if (adultOn) groups else groups - liveSection(groups, true).toSet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Al desactivar el control parental, la sección Adultos se vuelve a cargar
        // la próxima vez que se habilite.
        viewModelScope.launch {
            // A StateFlow collect never completes; this runs until viewModelScope is cancelled.
            adultEnabled.collect { enabled -> if (!enabled) adultLoaded = false }
        }
        // Revalidador: el player lo llama cuando el stream hay que volver a resolverlo.
        player.streamRevalidator = {
            // The player asks for a new resolve; reload returns early if no channel is current.
            reload()
        }
    }

    val vodSections: StateFlow<List<VodSection>> =
        vodCatalog.observe().stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

    // Paginación por columna.
    val paging: StateFlow<Map<String, PagingState>> =
        vodCatalog.observePaging().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Estado de la sección Adultos: categorías, la elegida y su contenido paginado. */
    data class AdultSectionState(
        val categories: List<com.privonia.data.repository.AdultCatalog.AdultCategory> = emptyList(),
        val selected: Int = -1,
        val items: List<com.privonia.data.seed.VodItem> = emptyList(),
        val total: Int = 0,
        val page: Int = 0,
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val finished: Boolean = false,
    )

    val adultSection = kotlinx.coroutines.flow.MutableStateFlow(AdultSectionState())

    fun loadMore(title: String) {
        viewModelScope.launch { vodCatalog.loadMore(title) }
    }

    /** Carga las categorías adultas la primera vez que se abre el selector —
     *  cuando el control parental está activo. */
    fun ensureAdultSection() {
        android.util.Log.i("RangerStream", "ensureAdultSection: loaded=$adultLoaded enabled=${adultEnabled.value}")
        // The flag is set before launch, so a second call during loading starts nothing. A failed
        // load leaves an empty list and is not retried until parental control is turned off.
        if (adultLoaded || !adultEnabled.value) return
        adultLoaded = true
        viewModelScope.launch {
            adultSection.update { it.copy(loading = true) }
            val cats = runCatching { adultCatalog.categories() }
                .onFailure { android.util.Log.i("RangerStream", "adultos categorías: $it") }
                .getOrDefault(emptyList())
            adultSection.update { it.copy(categories = cats, loading = false) }
        }
    }

    /** Selecciona una categoría adulta y carga su primera página. */
    fun selectAdultCategory(idx: Int) {
        // Choosing the same index does nothing. An index of -1 clears the selection without
        // loading.
        if (adultSection.value.selected == idx) return
        // The state is rebuilt so loading, page and finished reset for the new category. The
        // categories are kept.
        adultSection.update { AdultSectionState(categories = it.categories, selected = idx) }
        if (idx >= 0) viewModelScope.launch { loadAdultPage(reset = true) }
    }

    fun loadMoreAdult() { viewModelScope.launch { loadAdultPage(reset = false) } }

    private suspend fun loadAdultPage(reset: Boolean) {
        val st = adultSection.value
        // With no selection, or an index out of range, nothing is loaded.
        val cat = st.categories.getOrNull(st.selected) ?: return
        // One load at a time per section. After the last page, only a category change (which
        // resets state) loads again.
        if (st.loading || st.loadingMore || st.finished) return
        adultSection.update { it.copy(loading = reset, loadingMore = !reset) }
        val n = if (reset) 1 else st.page + 1
        // Un fallo de página NO puede dejar el spinner girando para siempre:
        // fallo = lista vacía = fin de lista (finished), y se registra el motivo.
        val (items, total) = runCatching { adultCatalog.page(cat.id, n, 20) }
            .onFailure { android.util.Log.i("RangerStream", "adultos página $n: $it") }
            .getOrDefault(Pair(emptyList(), -1))
        adultSection.update { s ->
            // reset reemplaza; si no, se agrega sin repetir contentId.
            val merged = if (reset) items else (s.items + items).distinctBy { it.contentId }
            s.copy(
                items = merged, total = if (total > 0) total else s.total,
                page = n, loading = false, loadingMore = false,
                finished = items.isEmpty(),
            )
        }
    }

    val banners: StateFlow<List<BannerItem>> =
        vodCatalog.observeHero().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val heroReady: StateFlow<Boolean> =
        vodCatalog.observeHeroReady().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val curated: StateFlow<List<VodSection>> =
        vodCatalog.observeCurated().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val filterOptions: StateFlow<FilterOptions?> =
        vodCatalog.observeOptions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Filtros POR SECCIÓN. Cada cambio descarta la búsqueda de esa sección.
    val sectionFilters = MutableStateFlow<Map<String, SectionFilters>>(emptyMap())

    fun setSectionFilter(title: String, f: SectionFilters) {
        val prev = sectionFilters.value[title] ?: SectionFilters()
        sectionFilters.value = sectionFilters.value + (title to f)
        // Any filter call drops that section's search, even when the filter is unchanged.
        sectionSearch.value = sectionSearch.value - title
        viewModelScope.launch {
            // Con filtros distintos se recarga la sección con los filtros del servidor.
            if (prev != f) setSectionFilter(prev, f, title)
        }
    }

    // Resultados de búsqueda POR SECCIÓN.
    val sectionSearch = kotlinx.coroutines.flow.MutableStateFlow<Map<String, SectionSearch>>(emptyMap())
    // La última búsqueda del buscador TV deja su query acá.
    val tvPendingQuery = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    // Jobs por columna: una búsqueda NUEVA cancela a la anterior — sin esto
    // un fetch viejo tardío sobreescribe el estado final.
    private val searchJobs = mutableMapOf<String, Job>()
    // Columnas con relleno en curso (se CORTA al iniciar una búsqueda nueva).
    private val searchFillingCols = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    // Tope de páginas del relleno (menos con poca memoria).
    private val searchMaxPages: Int get() = if (vodCatalog.lowMemory) SEARCH_MAX_PAGES_LOW_RAM else SEARCH_MAX_PAGES

    /**
     * This compares the query text only. A repeat of the same query counts as current.
     */
    private fun isCurrent(title: String, query: String): Boolean =
        sectionSearch.value[title]?.query == query

    /** Búsqueda en una sección: sin columna del servidor, solo local; con columna,
     *  1ª página del servidor (120) + lo local, se muestran 60 y el resto de
     *  páginas se rellena en fondo. */
    fun searchSection(title: String, query: String, localFrom: List<String> = listOf(title)) {
        // The previous job for this column is cancelled, and its fill marker is removed, before
        // the new state is written.
        searchJobs.remove(title)?.cancel()
        searchFillingCols.remove(title)   // corta el relleno viejo
        // A blank query removes the column's search state and starts nothing.
        if (query.isBlank()) { sectionSearch.value = sectionSearch.value - title; return }
        // The entry is written before launch, so isCurrent can compare against this query right
        // away.
        sectionSearch.value = sectionSearch.value + (title to SectionSearch(query = query, loading = true))
        searchJobs[title] = viewModelScope.launch {
            // A column without a server columnId becomes 0, which takes the local-only path.
            val col = vodCatalog.observePaging().first()[title]?.columnId ?: 0
            val all = vodCatalog.observe().first()

            if (col == 0) {
                // Sin columna del servidor → solo local, NADA de red.
                val q = SearchText.Query(query)
                // Local-only search scans every section, not just localFrom.
                val localPool = all.flatMap { it.items }.distinctBy { it.contentId }
                    .filter { q.matches(it.name) }
                val items = rankSearch(localPool, query)
                // Another searchSection for this title with a different query replaced the entry,
                // so this result is dropped.
                if (!isCurrent(title, query)) return@launch
                sectionSearch.value = sectionSearch.value + (title to
                    SectionSearch(query, items, items.size, 1, finished = true))
                return@launch
            }

            // Local: las secciones de localFrom, filtradas por la búsqueda.
            val q = SearchText.Query(query)
            val localPool = all.filter { it.title in localFrom }.flatMap { it.items }
                .filter { q.matches(it.name) }.distinctBy { it.contentId }
            // 1ª página del servidor; si falla, se muestra solo lo local.
            val first = try {
                // Every server search takes a SEARCH_GATE permit, which bounds how many run at
                // once.
                SEARCH_GATE.withPermit {
                    vodCatalog.search(col, query, 1, SEARCH_PAGE_SIZE)
                }
            } catch (e: CancellationException) {
                // Cancellation from searchJobs must be rethrown. Otherwise the generic catch below
                // would treat it as a failed search and keep working for a superseded query.
                throw e
            } catch (e: Exception) {
                android.util.Log.i("RangerStream", "searchSection('$title'/'$query') falló: $e")
                if (isCurrent(title, query)) {
                    val items = rankSearch(localPool, query)
                    sectionSearch.value = sectionSearch.value + (title to
                        SectionSearch(query, items, items.size, 1, finished = true))
                }
                return@launch
            }
            var (serverItems, total) = first
            if (serverItems.isEmpty()) {
                // Sin resultados en la 1ª página: se prueban las variantes de la búsqueda.
                val variants = SearchText.variants(query).drop(1)
                val found = coroutineScope {
                    variants.map { v ->
                        async {
                            runCatching { SEARCH_GATE.withPermit { vodCatalog.search(col, v, 1, SEARCH_PAGE_SIZE) } }
                                .getOrDefault(Pair(emptyList<VodItem>(), 0))
                        }
                    }.awaitAll()
                }
                val merged = found.flatMap { it.first }.distinctBy { it.contentId }
                serverItems = merged
                total = merged.size
            }
            // Server items come first, so distinctBy keeps the server copy when a local item has
            // the same contentId.
            val allFetched = (serverItems + localPool).distinctBy { it.contentId }
            val sorted = rankSearch(allFetched, query)
            // Sin 1ª página válida del servidor no se pagina.
            val ok = first.first.isNotEmpty()
            // Pages are a ceiling of total / 120, limited to 1..searchMaxPages. For example, 250
            // gives 3, 5000 gives 42, capped to 10 (3 on low memory), and 0 gives 1.
            val pages = if (ok) ((total + SEARCH_PAGE_SIZE - 1) / SEARCH_PAGE_SIZE).coerceIn(1, searchMaxPages) else 1
            android.util.Log.i("RangerStream", "searchSection('$title'/'$query') col=$col " +
                "server=${serverItems.size} local=${localPool.size} total=$total pages=$pages")
            if (!isCurrent(title, query)) return@launch
            val current = sectionSearch.value
            // Se muestran 60; el resto queda pendiente para «⋯».
            val pagesOrdered = sorted.take(SEARCH_REVEAL)
            val pending0 = sorted.drop(SEARCH_REVEAL)
            val total0 = maxOf(total, sorted.size)
            // The search is done at once only when everything fits in the first 60 and there is a
            // single page.
            val done0 = sorted.size <= SEARCH_REVEAL && pages <= 1
            sectionSearch.value = current + (title to SectionSearch(
                query = query, items = pagesOrdered, total = total0,
                page = pages, finished = done0, pending = pending0,
            ))
            // With a single page there is no background fill; anything beyond 60 waits in pending.
            if (pages <= 1) return@launch
            // RELLENO EN FONDO de las páginas restantes. Se abandona si cambia el query.
            searchFillingCols.add(title)
            try {
                val tail = coroutineScope {
                    (2..pages).map { p ->
                        async {
                            runCatching { SEARCH_GATE.withPermit { vodCatalog.search(col, query, p, SEARCH_PAGE_SIZE) } }
                                .map { it.first }
                                .getOrDefault(emptyList())
                        }
                    }.awaitAll()
                }.flatten()
                if (!isCurrent(title, query)) return@launch
                // The entry is read again here, so items shown by «⋯» during the fill are in seen
                // and are not repeated.
                val st = sectionSearch.value[title] ?: return@launch
                val seen = st.items.mapTo(HashSet()) { it.contentId }
                val merged = (sorted + tail).distinctBy { it.contentId }
                // onlyNew holds the earlier pending items plus new tail items, ranked again, minus
                // everything already shown. It replaces pending.
                val onlyNew = rankSearch(merged.filter { it.contentId !in seen }, query)
                sectionSearch.value = sectionSearch.value + (title to st.copy(
                    total = maxOf(total, seen.size + onlyNew.size),
                    finished = onlyNew.isEmpty(),
                    pending = onlyNew,   // lo no mostrado se sirve con «⋯»
                ))
            } finally {
                // The marker is removed even on cancellation or failure, so «⋯» can ask the server
                // again.
                searchFillingCols.remove(title)
            }
        }
    }

    /** Orden de resultados: rango de coincidencia con la búsqueda y, a igualdad,
     *  el año más reciente primero. */
    private fun rankSearch(items: List<VodItem>, query: String): List<VodItem> {
        val q = SearchText.Query(query)
        // A lower rank sorts first. Among equal ranks, the newer year wins. A year that isn't a
        // number counts as 0, so "2021", "2019", "" sort in that order.
        return items.map { Triple(q.rank(it.name), it.year.toIntOrNull() ?: 0, it) }
            .sortedWith(compareBy<Triple<Int, Int, VodItem>> { it.first }.thenByDescending { it.second })
            .map { it.third }
    }

    /** «⋯» de búsqueda: muestra 60 más de lo ya leído; si no queda nada leído,
     *  pide la página siguiente al servidor. */
    fun searchSectionMore(title: String) {
        val st = sectionSearch.value[title] ?: return
        if (st.loading || st.finished || st.query.isBlank()) return
        if (st.pending.isNotEmpty()) {
            // Sirve 60 del lote leído.
            val newItems = st.items + st.pending.take(SEARCH_REVEAL)
            val newPending = st.pending.drop(SEARCH_REVEAL)
            sectionSearch.value = sectionSearch.value + (title to st.copy(
                items = newItems,
                finished = newPending.isEmpty() && st.page * SEARCH_PAGE_SIZE >= st.total,
                pending = newPending,
            ))
            return
        }
        // Con un relleno en curso no se pide otra página.
        if (searchFillingCols.contains(title)) return
        viewModelScope.launch {
            // Without a server column, nothing happens and loading is never turned on.
            val col = vodCatalog.observePaging().first()[title]?.columnId ?: return@launch
            sectionSearch.value = sectionSearch.value + (title to st.copy(loading = true))
            // This uses st as it was captured before launch; wanted is the page after the last one
            // read.
            val wanted = st.page + 1
            runCatching {
                vodCatalog.search(col, st.query, wanted, SEARCH_PAGE_SIZE)
            }.onSuccess { (list, tot) ->
                if (isCurrent(title, st.query)) {
                    val newItems = (st.items + rankSearch(list, st.query)).distinctBy { it.contentId }
                    // This ends on an empty page, or when tot is between 1 and the items held. A
                    // tot of 0 or less ends it only when the page is empty.
                    val done = list.isEmpty() || tot in 1..newItems.size
                    sectionSearch.value = sectionSearch.value + (title to
                        SectionSearch(st.query, newItems, tot, wanted, finished = done))
                }
            }.onFailure { e ->
                android.util.Log.i("RangerStream", "searchSectionMore('$title'/'${st.query}') " +
                    "falló: $e")
                // COMPARADO por query: si mientras se leía cambió el buscado,
                // apagar loading acá mataría el spinner del query NUEVO.
                if (isCurrent(title, st.query)) sectionSearch.value =
                    sectionSearch.value + (title to st.copy(loading = false))
            }
        }
    }

    val vodFavorites: StateFlow<List<VodItem>> = combine(
        favoriteStore.favorites, vodCatalog.observe(),
    ) { ids, sections ->
        val byId = sections.flatMap { it.items }.associateBy { it.contentId }
        // The list follows favorite order; ids missing from the catalog are dropped.
        ids.mapNotNull { byId[it] }
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

    val liveFavorites: StateFlow<List<Channel>> = combine(
        favoriteStore.favorites, channelGroups,
    ) { ids, groups ->
        // Channel favourites are kept as "live:<id>"; the list follows favorite order.
        com.privonia.app.ui.home.liveFavorites(ids, groups)
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

    val recents = recentStore.items

    val selectedTab = kotlinx.coroutines.flow.MutableStateFlow(HomeTab.INICIO)

    fun selectTab(tab: HomeTab) {
        selectedTab.value = tab
        // Al entrar a En vivo sin canal (o con uno adulto) se abre uno en vivo;
        // al entrar a Adultos sin canal adulto se abre el primer canal adulto.
        if (tab == HomeTab.LIVE && (currentChannel.value == null || isAdultChannel(currentChannel.value)))
            autoOpenLive()
        if (tab == HomeTab.ADULT && !isAdultChannel(currentChannel.value))
            // This opens the first channel of the first adult group, or nothing if there is none.
            liveSection(channelGroups.value, true).firstOrNull()?.channels?.firstOrNull()?.let { play(it) }
        // En vivo: carga de las categorías.
        if (tab == HomeTab.LIVE) viewModelScope.launch { categoryCatalog.load() }
    }

    private fun isAdultChannel(ch: Channel?): Boolean {
        if (ch == null) return false
        return liveSection(channelGroups.value, true).any { g -> g.channels.any { it.id == ch.id } }
    }

    /** Abre el último canal en vivo guardado. Sin guardado → el primero de la
     *  categoría por defecto (o de la primera categoría). */
    private fun autoOpenLive() {
        viewModelScope.launch {
            // With no groups yet, categories are loaded and read again. If they are still empty,
            // the check below stops.
            val groups = channelGroups.value.ifEmpty { categoryCatalog.load(); channelGroups.value }
            val liveGroups = liveSection(groups, false)
            if (liveGroups.isEmpty()) return@launch
            // A saved last channel wins over the default category.
            lastLive.find(liveGroups)?.let { (_, ch) -> play(ch); return@launch }
            val wanted = settings.getString("live_default_category", null)
            // If the saved category name no longer exists, the first category is used.
            val group = if (wanted != null) liveGroups.firstOrNull { it.name == wanted } ?: liveGroups.first() else liveGroups.first()
            group.channels.firstOrNull()?.let { play(it) }
        }
    }

    val currentChannel = kotlinx.coroutines.flow.MutableStateFlow<Channel?>(null)

    val loading = kotlinx.coroutines.flow.MutableStateFlow(false)

    /** Último error de reproducción (canal caído); se limpia al iniciar otro canal. */
    val playerError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    val bandwidthBps = player.bandwidthBps
    val videoReady = player.videoReady
    val videoAspect = player.videoAspect
    val volume = player.volume

    init {
        // Arranque: categorías en vivo y opciones de filtro, catálogo VOD y EPG.
        viewModelScope.launch {
            categoryCatalog.load()
            vodCatalog.loadOptions()
        }
        viewModelScope.launch { vodCatalog.load() }
        // Cada 30 min se refresca el catálogo si quedó viejo.
        viewModelScope.launch {
            while (true) {
                // 30 min is 1 800 000 ms. The loop ends when viewModelScope is cancelled.
                delay(30 * 60 * 1000L)
                vodCatalog.refreshIfStale()
            }
        }
        viewModelScope.launch {
            epgRepository.refresh()
            plutoEpg.refresh()
        }
        // Los errores del player se muestran como error de reproducción.
        viewModelScope.launch {
            // Null values are ignored, so clearing the player error never wipes the shown message;
            // only play, reload or dismissError do.
            player.playbackError.collect { err -> if (err != null) playerError.value = err }
        }
    }

    fun setVolume(v: Float) { player.setVolume(v) }

    fun dismissError() { playerError.value = null; player.clearError() }

    fun play(channel: Channel) {
        // Fuera de un partido se limpia el rótulo de fútbol. Si es el MISMO canal y
        // no hay error visible, no se reinicia.
        if (!FutbolSource.isFutbolPlayCode(channel.id)) futbolNowPlaying.value = null
        // Pressing the same channel again restarts it only while an error is shown.
        if (currentChannel.value?.id == channel.id && playerError.value == null) return
        currentChannel.value = channel
        loading.value = true; playerError.value = null; player.clearError()
        // The channel is saved to recents and as last live before it is known to open.
        recentStore.add(channel)
        lastLive.save(channel)
        liveJob?.cancel()
        // GEN: descarta el resultado de una apertura ya superada (play rápido A→B→C).
        // Solo la apertura VIGENTE apaga la espera.
        val gen = ++liveGen
        liveJob = viewModelScope.launch {
            try {
                // Tope de 90 s para abrir el canal.
                val res = kotlinx.coroutines.withTimeoutOrNull(90_000) { playChannel(channel) }
                if (res == null) playerError.value = AppLanguage.str(com.privonia.app.R.string.home_channel_unavailable)   // tope gatillado = no abrió
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancelación normal: NO es error.
                if (e is kotlinx.coroutines.TimeoutCancellationException) playerError.value = playErrorMessage(e)
                else throw e
            } catch (e: Throwable) {
                playerError.value = playErrorMessage(e)
            } finally {
                // Only the latest open may clear the spinner. An older job's finally runs after
                // cancellation and must not hide the wait of the newer one.
                if (gen == liveGen) loading.value = false   // limpia SOLO si sigue siendo la vigente
            }
        }
    }

    /** Reintenta el canal actual sin cambiar `currentChannel`. */
    fun reload() {
        val channel = currentChannel.value ?: return
        loading.value = true; playerError.value = null; player.clearError()
        liveJob?.cancel()
        val gen = ++liveGen
        liveJob = viewModelScope.launch {
            try {
                val res = kotlinx.coroutines.withTimeoutOrNull(90_000) { playChannel(channel) }   // tope como play()
                if (res == null) playerError.value = AppLanguage.str(com.privonia.app.R.string.home_channel_unavailable)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancelación normal: NO es error.
                if (e is kotlinx.coroutines.TimeoutCancellationException) playerError.value = playErrorMessage(e)
                else throw e
            } catch (e: Throwable) { playerError.value = playErrorMessage(e) }
            finally { if (gen == liveGen) loading.value = false }
        }
    }

    private fun playErrorMessage(error: Throwable): String = when (error) {
        is PlayUnavailableException -> error.message ?: AppLanguage.str(com.privonia.app.R.string.home_channel_unavailable)
        else -> AppLanguage.str(com.privonia.app.R.string.home_channel_unavailable)
    }

    // ── Fútbol en vivo ──
    data class FutbolNowPlaying(val title: String, val subtitle: String, val streamId: String)
    val futbolNowPlaying = kotlinx.coroutines.flow.MutableStateFlow<FutbolNowPlaying?>(null)

    val refreshingSections = kotlinx.coroutines.flow.MutableStateFlow<Set<String>>(emptySet())

    val subtitleSize = player.subtitleSize

    val liveOpenGroups = MutableStateFlow<Set<Long>?>(null)

    fun playFutbol(match: com.privonia.data.futbol.MatchEvent, canal: com.privonia.data.futbol.MatchChannel) {
        // Match channels are looked up in the live category catalog under this code.
        val code = "futbol~${canal.streamId}"
        futbolNowPlaying.value = FutbolNowPlaying(match.title,
            "${com.privonia.app.ui.futbol.FutbolViewModel.localTime(match.timeRaw, match.timeZone)} · ${canal.name}",
            canal.streamId)
        viewModelScope.launch {
            // Si el canal del partido no se encuentra, no se abre nada.
            val live = categoryCatalog.channelById(code) ?: return@launch
            // The channel keeps the name shown for the match.
            play(live.copy(name = canal.name))
        }
    }

    /** Detiene el partido de fútbol en curso. */
    fun stopFutbol() {
        if (futbolNowPlaying.value == null) return
        futbolNowPlaying.value = null
        // pauseLive runs before currentChannel is cleared, because it returns early when no
        // channel is current.
        pauseLive()
        currentChannel.value = null
    }

    fun playRecent(recent: RecentItem) {
        viewModelScope.launch {
            // Se busca el canal en cada catálogo; si ya no existe, no se hace nada.
            val live = categoryCatalog.channelById(recent.id)
                ?: mundoCatalog.channelById(recent.id)
                ?: plutoCatalog.channelById(recent.id)
                ?: ultraCatalog.channelById(recent.id)
                ?: return@launch
            // Destino según el código: Ultra, Pluto, Mundo o vivos.
            selectedTab.value = when {
                UltraStreamRepository.isUltraPlayCode(live.id) -> HomeTab.ULTRA
                PlutoStreamRepository.isPlutoPlayCode(live.id) -> HomeTab.PLUTO
                MundoStreamRepository.isMundoPlayCode(live.id) -> HomeTab.MUNDO
                else -> HomeTab.LIVE
            }
            play(live)
        }
    }

    /** Refresco MANUAL de una fila: con una búsqueda activa la repite y espera a
     *  que termine; si no, recarga la sección desde el servidor. */
    fun refreshSection(title: String) {
        // One refresh per row at a time; a repeated tap is ignored.
        if (refreshingSections.value.contains(title)) return
        refreshingSections.value = refreshingSections.value + title
        viewModelScope.launch {
            try {
                val query = sectionSearch.value[title]?.query.orEmpty()
                if (query.isNotBlank()) {
                    searchSection(title, query)
                    kotlinx.coroutines.delay(100)
                    // This waits until the row's entry is no longer loading. A removed entry also
                    // ends the wait.
                    sectionSearch.first { st -> st[title]?.loading != true }
                } else {
                    vodCatalog.reloadSection(title)
                    // Without a search, the row is reloaded from the server and its order is
                    // reset.
                    resetSectionOrder(title)
                }
            } finally {
                refreshingSections.value = refreshingSections.value - title
            }
        }
    }

    /**
     * This is true only when the engine holds this id and its video is ready.
     */
    fun isEngineOn(channelId: String): Boolean = player.currentChannelId() == channelId && player.videoReady.value

    /** Tamaño de los subtítulos (índice). */
    fun setSubtitleSize(index: Int) = player.setSubtitleSize(index)

    fun removeRecent(recent: RecentItem) = recentStore.remove(recent)

    fun pauseLive() {
        if (currentChannel.value == null) return
        // Bumping liveGen makes the cancelled job's finally count as stale, so it can no longer
        // touch loading.
        liveJob?.cancel(); liveGen++; loading.value = false   // la carga vigente se cancela y su resultado se descarta
        playerError.value = null; player.clearError(); player.stop()
    }

    /** Corta la previa del live: sin canal actual y con el player detenido. */
    fun stopPreview() {
        if (currentChannel.value == null) return
        liveJob?.cancel(); liveGen++
        currentChannel.value = null; loading.value = false; playerError.value = null
        player.stop()
    }

    /** La superficie de video se destruyó: el engine la suelta. */
    fun onSurfaceDestroyed(surface: Any) = player.releaseSurface(surface)
    /** Se creó la superficie de video: se la pasa al engine (null la quita). */
    fun onSurfaceReady(surface: Any?) { if (surface == null) player.clearSurface() else player.setSurface(surface) }
}
