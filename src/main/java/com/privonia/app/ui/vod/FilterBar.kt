package com.privonia.app.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.common.FilterLabels
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.data.repository.FilterOptions
import com.privonia.data.repository.PlatformIndex

/**
 * Barra de filtros de una sección: orden, género, país, año, nota IMDb y plataforma, cada uno con
 * su menú; con algún filtro activo, un chip para quitarlos todos.
 */
@Composable
fun FilterBar(options: FilterOptions?, filters: SectionFilters, onFiltersChange: (SectionFilters) -> Unit) {
    val genres = remember(options) { FilterLabels.genresSorted(options?.genres.orEmpty()) }
    val countries = remember(options) { FilterLabels.countriesSorted(options?.countries.orEmpty()) }
    val platformVersion by PlatformIndex.version.collectAsState()
    val platforms = remember(platformVersion) { PlatformIndex.platforms.map { it.name to it.key } }
    // Un toque en una opción ya elegida la quita; en las demás, la agrega.
    fun Set<String>.toggle(key: String) = if (key in this) this - key else this + key

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilterMenu(
            stringResource(filters.sort.labelRes) + if (filters.reverse) " ↓↑" else "",
            filters.sort != SectionSort.RECENTES || filters.reverse,
            SectionSort.entries.map { stringResource(it.labelRes) to it.name } + (stringResource(R.string.filter_reverse) to REVERSE),
        ) { key ->
            onFiltersChange(if (key == REVERSE) filters.copy(reverse = !filters.reverse) else filters.copy(sort = SectionSort.valueOf(key)))
        }
        FilterMenu(chipLabel(stringResource(R.string.filter_genre), genres, filters.genres), filters.genres.isNotEmpty(), genres) {
            onFiltersChange(filters.copy(genres = filters.genres.toggle(it)))
        }
        FilterMenu(chipLabel(stringResource(R.string.filter_country), countries, filters.countries), filters.countries.isNotEmpty(), countries) {
            onFiltersChange(filters.copy(countries = filters.countries.toggle(it)))
        }
        FilterMenu(
            filters.year.ifEmpty { stringResource(R.string.filter_year) }, filters.year.isNotEmpty(),
            options?.years.orEmpty().map { it to it },
        ) { onFiltersChange(filters.copy(year = if (filters.year == it) "" else it)) }
        FilterMenu(
            if (filters.scoreMin > 0f) "IMDb ${filters.scoreMin.toInt()}+" else "IMDb", filters.scoreMin > 0f,
            (0..9).map { (if (it == 0) stringResource(R.string.filter_all_scores) else "$it+") to it.toString() },
        ) { onFiltersChange(filters.copy(scoreMin = it.toFloat(), scoreMax = 10f)) }
        FilterMenu(chipLabel(stringResource(R.string.filter_platform), platforms, filters.platforms), filters.platforms.isNotEmpty(), platforms) {
            onFiltersChange(filters.copy(platforms = filters.platforms.toggle(it)))
        }
        if (filters.active) {
            FilterChipBox(stringResource(R.string.filter_clear), true) { onFiltersChange(SectionFilters()) }
        }
    }
}

private const val REVERSE = "__reverse__"

/** Nombre del filtro, o la opción elegida (con "+n" si hay más de una). */
private fun chipLabel(name: String, options: List<Pair<String, String>>, selected: Set<String>): String {
    if (selected.isEmpty()) return name
    val first = options.firstOrNull { it.second in selected }?.first ?: selected.first()
    return if (selected.size > 1) "$first +${selected.size - 1}" else first
}

@Composable
private fun FilterMenu(label: String, selected: Boolean, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChipBox(label, selected) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (text, key) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onPick(key); open = false })
            }
        }
    }
}

@Composable
private fun FilterChipBox(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) XtAccent else XtSurface2)
            .navClick(onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else XtText,
        fontWeight = FontWeight.SemiBold,
    )
}
