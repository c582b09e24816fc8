@file:JvmName("HomeViewModelKt")

package com.privonia.app.ui.home

import com.privonia.app.ui.common.ChannelGroup
import kotlinx.coroutines.sync.Semaphore

/** Paso de revelado del buscador. */
internal const val SEARCH_REVEAL = 60

/** Límite de páginas REST de una búsqueda; menor en equipos con poca RAM. */
internal const val SEARCH_MAX_PAGES = 10
/**
 * Used in place of SEARCH_MAX_PAGES on low-RAM devices, so a search there fetches at most three
 * pages.
 */
internal const val SEARCH_MAX_PAGES_LOW_RAM = 3

/** Tamaño de página pedido al backend. */
internal const val SEARCH_PAGE_SIZE = 120

/** Compuerta global que limita las páginas HTTP concurrentes (3 a la vez). */
internal val SEARCH_GATE = Semaphore(3)

/** Un grupo es del bloque adulto si su nombre lleva alguna marca de adultos. */
fun isAdultGroup(name: String): Boolean {
    // Lowercasing makes the check case-insensitive; substrings match anywhere, so "Adultos" or
    // "XXX Canales" count as adult.
    val norm = name.lowercase()
    return norm.contains("adult") || norm.contains("+18") || norm.contains("18+") ||
        norm.contains("xxx") || norm.contains("n-18")
}

/** Deja solo los grupos adultos o solo los no adultos, según [adult]. */
fun liveSection(groups: List<ChannelGroup>, adult: Boolean): List<ChannelGroup> =
    groups.filter { isAdultGroup(it.name) == adult }
