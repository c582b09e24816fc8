/*
 * Builds a TV filter bar: a row of focusable chips that summarise the current SectionFilters, each
 * of which opens a right-hand side panel in a Dialog to edit one field. TvFilterBar keeps only
 * which panel is open; every edit leaves through onFilterChange as a copy of the incoming filters,
 * so the caller must pass the new value back in before the chips change. Sort, year and score use
 * a single-choice panel, while genre, country and platform use a multi-choice panel. Both panel
 * types share TvSidePanel for layout and TvOptionList for rows, and both move focus to the active
 * option when they open. Options are label-to-key pairs, and sentinel keys mark the extra rows.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.privonia.app.R
import com.privonia.app.ui.common.FilterLabels
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.app.ui.vod.SectionFilters
import com.privonia.app.ui.vod.SectionSort
import com.privonia.data.repository.FilterOptions
import com.privonia.data.repository.PlatformIndex

// Claves centinela de las filas especiales de los paneles.
private const val CLEAR = "__clear__"
/**
 * In multi-choice panels this key is compared in onPick and in TvSettingItem, where it also gets
 * the accent background. Data keys must not equal any of these sentinels, or those rows would
 * behave as the special ones.
 */
private const val DONE = "__done__"
/**
 * Only the sort panel adds this row, next to the SectionSort names, so it must never match an
 * entry name or SectionSort.valueOf would not be reached for it.
 */
private const val REVERSE = "__reverse__"
/**
 * Step 0 becomes the "all scores" row, and each other step becomes a minimum-score row whose key
 * is the number as a string, for example 7 becomes "7".
 */
private val SCORE_STEPS = listOf(0, 5, 6, 7, 8, 9)
/**
 * Shared by the chips and by the round clear button, whose corner radius is half this height, so
 * the button draws as a circle.
 */
private val CHIP_HEIGHT = 34.dp

/**
 * Barra de filtros de seccion para TV: chips con foco. Cada chip abre un panel
 * lateral (overlay a la derecha) sobre el modelo [SectionFilters].
 */
@Composable
fun TvFilterBar(
    options: FilterOptions?,
    filter: SectionFilters,
    onFilterChange: (SectionFilters) -> Unit,
    firstFocus: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val filters = filter
    val onChange = onFilterChange
    val requester = firstFocus
    // Holds which panel is shown; null means none. Each panel sets it back to null to close,
    // except that the reverse toggle leaves the sort panel open.
    var open by remember { mutableStateOf<TvFilterKind?>(null) }
    // Listas ordenadas, recalculadas solo cuando cambian las opciones.
    val genres = remember(options) { FilterLabels.genresSorted(options?.genres ?: emptyList()) }
    val countries = remember(options) { FilterLabels.countriesSorted(options?.countries ?: emptyList()) }
    // Plataformas indexadas; se recalcula cuando cambia la version del indice.
    val platformVersion by PlatformIndex.version.collectAsState()
    // collectAsState recomposes when the index version changes, and the version key makes remember
    // rebuild the name-to-key pairs only then.
    val platforms = remember(platformVersion) { PlatformIndex.platforms.map { it.name to it.key } }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marked as active when the sort differs from RECENTES or the order is reversed; the
        // arrows suffix shows reversal even on the default sort.
        TvFilterChip(
            label = stringResource(filters.sort.labelRes) + if (filters.reverse) " ↓↑" else "",
            selected = filters.sort != SectionSort.RECENTES || filters.reverse,
            requester = requester,
            onClick = { open = TvFilterKind.SORT },
        )
        TvFilterChip(
            label = multiLabel(stringResource(R.string.filter_genre), genres, filters.genres),
            selected = filters.genres.isNotEmpty(),
            onClick = { open = TvFilterKind.GENRE },
        )
        TvFilterChip(
            label = multiLabel(stringResource(R.string.filter_country), countries, filters.countries),
            selected = filters.countries.isNotEmpty(),
            onClick = { open = TvFilterKind.COUNTRY },
        )
        TvFilterChip(
            label = filters.year.ifEmpty { stringResource(R.string.filter_year) },
            selected = filters.year.isNotEmpty(),
            onClick = { open = TvFilterKind.YEAR },
        )
        TvFilterChip(
            label = if (filters.scoreMin > 0f) "IMDb ${filters.scoreMin.toInt()}+" else "IMDb",
            selected = filters.scoreMin > 0f,
            onClick = { open = TvFilterKind.SCORE },
        )
        TvFilterChip(
            label = multiLabel(stringResource(R.string.filter_platform), platforms, filters.platforms),
            selected = filters.platforms.isNotEmpty(),
            onClick = { open = TvFilterKind.PLATFORM },
        )
        // Shown only while some filter is active; a click replaces everything with a default
        // SectionFilters() through onChange, without opening any panel.
        if (filters.active) {
            Box(
                modifier = Modifier
                    .size(CHIP_HEIGHT)
                    .tvFocusable(CHIP_HEIGHT / 2, 1.1f, Color.White) { onChange(SectionFilters()) }
                    .clip(RoundedCornerShape(CHIP_HEIGHT / 2))
                    .background(xtAccent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.filter_clear),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White,
                )
            }
        }
    }

    when (open) {
        null -> Unit

        TvFilterKind.SORT -> {
            // Keys are the enum names, so any non-REVERSE pick can be turned back with
            // SectionSort.valueOf; the REVERSE row is appended last.
            val opts = SectionSort.entries.map { stringResource(it.labelRes) to it.name } +
                (stringResource(R.string.filter_reverse) to REVERSE)
            // Both the sort name and, when reversed, REVERSE are in the set, so the list shows two
            // checks; the initial focus still lands on the sort row, because it comes first.
            val selected = setOfNotNull(
                filters.sort.name,
                if (filters.reverse) REVERSE else null,
            )
            TvSingleSelectPanel(
                title = stringResource(R.string.filter_sort_title),
                options = opts,
                selected = selected,
                onPick = { v ->
                    if (v == REVERSE) {
                        // The reverse choice toggles in place and leaves the panel open, so the
                        // user can also pick a sort; picking a sort applies it and closes the
                        // panel.
                        onChange(filters.copy(reverse = !filters.reverse))
                    } else {
                        onChange(filters.copy(sort = SectionSort.valueOf(v)))
                        open = null
                    }
                },
                onDismiss = { open = null },
            )
        }

        // The panel edits its own draft set; onDone writes that set into the filters and closes,
        // and it is also the panel's back action.
        TvFilterKind.GENRE -> TvMultiSelectPanel(
            title = stringResource(R.string.filter_genre),
            data = genres,
            selected = filters.genres,
            onDone = { set -> onChange(filters.copy(genres = set)); open = null },
        )

        TvFilterKind.COUNTRY -> TvMultiSelectPanel(
            title = stringResource(R.string.filter_country),
            data = countries,
            selected = filters.countries,
            onDone = { set -> onChange(filters.copy(countries = set)); open = null },
        )

        TvFilterKind.PLATFORM -> TvMultiSelectPanel(
            title = stringResource(R.string.filter_platform),
            data = platforms,
            selected = filters.platforms,
            onDone = { set -> onChange(filters.copy(platforms = set)); open = null },
        )

        TvFilterKind.YEAR -> {
            val years = options?.years ?: emptyList()
            // La opcion con key vacia limpia el filtro (vacio == todos).
            val opts = listOf(stringResource(R.string.filter_all) to "") + years.map { it to it }
            TvSingleSelectPanel(
                title = stringResource(R.string.filter_year),
                options = opts,
                selected = setOf(filters.year),
                onPick = { v -> onChange(filters.copy(year = v)); open = null },
                onDismiss = { open = null },
            )
        }

        TvFilterKind.SCORE -> {
            // For example, a step of 7 yields the label from filter_score_min with 7 and the key
            // "7".
            val opts = SCORE_STEPS.map {
                val label = if (it == 0) stringResource(R.string.filter_all_scores)
                else stringResource(R.string.filter_score_min, it)
                label to it.toString()
            }
            TvSingleSelectPanel(
                title = stringResource(R.string.filter_imdb_score),
                options = opts,
                selected = setOf(filters.scoreMin.toInt().toString()),
                onPick = { v ->
                    onChange(filters.copy(scoreMin = v.toFloat(), scoreMax = 10f))
                    open = null
                },
                onDismiss = { open = null },
            )
        }
    }
}

/**
 * Builds a chip label from a label-to-key list. With nothing selected it returns the plain label.
 * With one key it returns that key's display name, or the plain label if the key is not in all.
 * With several it returns, for example, "Genre +3" for three keys.
 */
private fun multiLabel(label: String, all: List<Pair<String, String>>, selected: Set<String>): String =
    when {
        selected.isEmpty() -> label
        selected.size == 1 -> all.firstOrNull { it.second in selected }?.first ?: label
        else -> "$label +${selected.size}"
    }

/** Chip de la barra: con flechita ▾ (abre panel) o sin nada. */
@Composable
private fun TvFilterChip(
    label: String,
    selected: Boolean,
    requester: FocusRequester? = null,
    arrow: Boolean = true,
    onClick: () -> Unit,
) {
    // The optional requester is attached before tvFocusable so the caller can move initial focus
    // to this chip; in the bar only the sort chip receives it.
    Row(
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .tvFocusable(22.dp, 1.05f, onClick = onClick)
            .clip(RoundedCornerShape(22.dp))
            .background(
                when {
                    selected -> xtAccent
                    else -> xtSurface2
                },
            )
            .height(CHIP_HEIGHT)
            .padding(start = 14.dp, end = if (arrow) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(end = if (arrow) 4.dp else 0.dp),
            color = if (selected) Color.White else xtText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (arrow) {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (selected) Color.White else xtTextSecondary,
            )
        }
    }
}

/**
 * Panel lateral anclado a la derecha, mostrado en un Dialog a pantalla completa.
 */
@Composable
private fun TvSidePanel(
    title: String,
    subtitle: String? = null,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen, so the Box can pin
    // the 380dp column to the right edge.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(380.dp)
                    .background(xtSurface)
                    .padding(
                        start = 24.dp,
                        top = TvSafe.vertical,
                        end = 24.dp,
                    ),
            ) {
                Text(
                    text = title,
                    color = xtText,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 4.dp),
                        color = xtTextSecondary,
                        fontSize = 14.sp,
                    )
                }
                // weight(1f) gives the content the height left under the title, so a long option
                // list scrolls inside the panel instead of growing it.
                Box(modifier = Modifier.padding(top = 16.dp).weight(1f)) { content() }
            }
        }
    }
}

/** Panel de eleccion unica. Foco inicial en la opcion activa. */
@Composable
private fun TvSingleSelectPanel(
    title: String,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val first = remember { FocusRequester() }
    // Uses the first option whose key is selected; with no match indexOfFirst gives -1, which is
    // raised to 0 so the first row gets focus.
    val initial = options.indexOfFirst { it.second in selected }.coerceAtLeast(0)
    TvSidePanel(title = title, onDismiss = onDismiss) {
        TvOptionList(options, selected, first, initial, onPick)
    }
    // Keyed on Unit, so it runs once when the panel enters composition. Any exception from
    // requestFocus is caught, so a row that is not attached leaves focus unchanged instead of
    // crashing.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}

/** Panel multiseleccion: alterna opciones, DONE confirma y CLEAR vacia la seleccion. */
@Composable
private fun TvMultiSelectPanel(
    title: String,
    data: List<Pair<String, String>>,
    selected: Set<String>,
    onDone: (Set<String>) -> Unit,
) {
    // A draft copied from selected when the panel first composes; toggles change only this copy
    // until DONE or back passes it to onDone.
    var sel by remember { mutableStateOf(selected) }
    val first = remember { FocusRequester() }
    val options = listOf(
        stringResource(R.string.filter_done) to DONE,
        stringResource(R.string.filter_clear_selection) to CLEAR,
    ) + data
    // Enfocar el primer seleccionado si lo hay, si no la primera opcion tras las dos fijas.
    val initial = options.indexOfFirst { it.second in selected }.let { if (it < 0) 2 else it }
    // The subtitle tracks the draft, so the count updates with each toggle before anything is
    // applied.
    val subtitle = if (sel.isEmpty()) stringResource(R.string.filter_multi_hint)
    else stringResource(R.string.filter_selected_count, sel.size)
    TvSidePanel(
        title = title,
        subtitle = subtitle,
        onDismiss = { onDone(sel) }, // atras = conservar lo marcado
    ) {
        TvOptionList(
            options = options,
            selected = sel,
            firstItemRequester = first,
            initialIndex = initial,
            // DONE aplica, CLEAR vacia y el resto alterna su key.
            onPick = { v ->
                when (v) {
                    DONE -> onDone(sel)
                    // Empties only the draft; the filters change when DONE or back passes the
                    // empty set to onDone.
                    CLEAR -> sel = emptySet()
                    else -> sel = if (v in sel) sel - v else sel + v
                }
            },
        )
    }
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}

/** Lista de opciones (etiqueta + key). [initialIndex] es la fila que recibe [firstItemRequester]. */
@Composable
private fun TvOptionList(
    options: List<Pair<String, String>>,
    selected: Set<String>,
    firstItemRequester: FocusRequester?,
    initialIndex: Int,
    onPick: (String) -> Unit,
) {
    // Starts the list three rows above the focused row so it is composed and shows some context
    // above it; for example, index 10 makes row 7 the first visible, and indices below 3 start at
    // 0.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (initialIndex - 3).coerceAtLeast(0))
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        state = state,
        contentPadding = PaddingValues(top = 4.dp, bottom = TvSafe.vertical + 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The key joins index and option key, because LazyColumn needs unique keys and the same
        // key could appear twice in a data list.
        itemsIndexed(options, key = { i, opt -> "$i|${opt.second}" }) { index, (label, key) ->
            val isSelected = key in selected
            // Only the row at initialIndex receives the requester, so a panel's focus request
            // targets that single row.
            val itemModifier = if (index == initialIndex && firstItemRequester != null) {
                Modifier.focusRequester(firstItemRequester)
            } else {
                Modifier
            }
            TvSettingItem(
                label = label,
                searchKey = key,
                modifier = itemModifier,
                onClick = { onPick(key) },
                accessory = {
                    if (isSelected) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = xtAccent,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                },
            )
        }
    }
}

/** One row of an option list: its label, then the accessory (the check of a marked row). */
@Composable
private fun TvSettingItem(
    label: String,
    searchKey: String,
    modifier: Modifier,
    onClick: () -> Unit,
    accessory: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tvFocusable(corner = 12.dp, scaleTo = 1.02f, onClick = onClick)
            .clip(RoundedCornerShape(12.dp))
            .background(if (searchKey == DONE) xtAccent else xtBackground)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the width that the accessory does not use and cut off
        // long text with an ellipsis, which keeps the check at the right edge.
        Text(label, color = xtText, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        accessory()
    }
}
