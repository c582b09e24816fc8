package com.privonia.data.repository

/** Opciones disponibles para los filtros (género, país, año). */
data class FilterOptions(
    val genres: List<String> = emptyList(),
    val countries: List<String> = emptyList(),
    val years: List<String> = emptyList(),
)
