package com.privonia.app.ui.mundo

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.data.repository.toDomain
import com.privonia.data.seed.LiveCategory
import com.privonia.domain.model.Channel

/**
 * Base de los IDs sintéticos de los grupos por género. El índice del género en
 * [GENRE_ORDER] se suma a esta base, así que el ID define el orden de los grupos.
 */
private const val GENRE_ID_BASE = 9_900_000_000L
const val MUNDO_GENRE_OTHERS = "Otros"

/**
 * Orden de aparición de los géneros. Los géneros que no figuran aquí van al final.
 */
private val GENRE_ORDER = listOf(
    "Películas", "Series", "Deportes", "Noticias",
    "Infantil", "Documentales", "Música", "Comedia",
    "Entretenimiento", "Cultura", "Educación", "Ciencia",
    "Viajes", "Cocina", "Aire libre", "Estilo de vida",
    "Negocios", "Familia", "Clásicos", "Motor",
    "Clima", "Religión",
)

/** Agrupa los canales por país (una lista por categoría), con Perú primero. */
fun buildMundoGroups(categories: List<LiveCategory>): List<ChannelGroup> =
    categories.map { cat ->
        val channels = cat.items
            .filter { it.mediaCode.isNotBlank() }
            .map { it.toDomain() }
            .distinctBy { it.name.trim().lowercase() }
            .sortedBy { it.name.lowercase() }
        // Among duplicates by trimmed, case-insensitive name the first is kept. Empty categories
        // are dropped, and the stable sort puts Perú first while the rest keep input order.
        ChannelGroup(id = cat.id, name = cat.name, channels = channels)
    }
        .filter { it.channels.isNotEmpty() }
        .sortedBy { if (it.name.trim().equals("Perú", ignoreCase = true)) 0 else 1 }

/**
 * Agrupa los canales por género. Cada canal de [categories] toma su género de
 * [genres] (id del canal → género); los que no tienen género en el mapa quedan en
 * [MUNDO_GENRE_OTHERS]. Se deduplican por nombre igual que en país y se ordenan
 * según [GENRE_ORDER].
 */
fun buildMundoGenreGroups(
    categories: List<LiveCategory>,
    genres: Map<String, String>,
): List<ChannelGroup> {
    // Insertion order is kept so that genres sharing an ID stay in first-seen order after the
    // stable sort by ID.
    val byGenre = linkedMapOf<String, MutableList<Channel>>()
    // Deduplication runs per genre, so same-named channels from different countries collapse only
    // when they share a genre.
    categories.asSequence()
        .flatMap { it.items.asSequence() }
        .filter { it.mediaCode.isNotBlank() }
        .map { it.toDomain() }
        .forEach { channel ->
            val genre = genres[channel.id] ?: MUNDO_GENRE_OTHERS
            byGenre.getOrPut(genre) { mutableListOf() }.add(channel)
        }
    // Genre index becomes the ID offset, e.g. "Deportes" is index 2, giving 9_900_000_002.
    // Unlisted genres, including [MUNDO_GENRE_OTHERS], all get base + 22 and sort last.
    val order = GENRE_ORDER.withIndex().associate { it.value to it.index }
    return byGenre.map { (genre, chs) ->
        ChannelGroup(
            id = GENRE_ID_BASE + (order[genre] ?: GENRE_ORDER.size),
            name = genre,
            channels = chs.distinctBy { it.name.trim().lowercase() }
                .sortedBy { it.name.lowercase() },
        )
    }.filter { it.channels.isNotEmpty() }
        .sortedBy { it.id }
}
