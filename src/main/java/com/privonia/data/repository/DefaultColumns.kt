package com.privonia.data.repository

import kotlin.collections.mapOf

/**
 * Columnas raíz del portal (nombre → id de columna).
 */
internal val DEFAULT_COLUMNS: Map<String, Int> = mapOf(
    "Destacados" to 76176,
    "Películas" to 76177,
    "Series" to 76178,
    "Kids" to 76783,
    "Anime" to 76180,
)

internal const val FILTER_PAGE_SIZE = 24

/**
 * Tamaño de página para el barrido de una columna; [SWEEP_PAGE_SIZE_LOW_RAM] en equipos con poca RAM.
 */
internal const val SWEEP_PAGE_SIZE = 500
internal const val SWEEP_PAGE_SIZE_LOW_RAM = 200
/**
 * The 6_000 cap equals 12 pages at the standard size, or 30 at the low-RAM size.
 */
internal const val SWEEP_MAX_ITEMS = 6_000
/**
 * These waits are Long milliseconds: 30 s overall and 3 s quiet.
 */
internal const val SWEEP_MAX_WAIT_MS = 30_000L
internal const val SWEEP_QUIET_MS = 3_000L
/** Tope del total declarado por el portal. */
internal const val PORTAL_TOTAL_CAP = 10_000
