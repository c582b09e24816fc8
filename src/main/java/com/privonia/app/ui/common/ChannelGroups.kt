package com.privonia.app.ui.common

import com.privonia.app.R
import com.privonia.data.repository.toDomain
import com.privonia.data.seed.LiveCategory
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import java.text.Collator
import java.util.Locale

private const val ALL_CHANNELS_ID = 76182L          // categoría con todos los canales: no se muestra como grupo
const val PERU_ID = 76187L
const val FUTBOL_ID = 990001L
const val RUSSIA_ID = 990002L
const val ARGENTINA_ID = 990003L

/** Id del grupo de los canales sin categoría. */
const val UNCATEGORIZED_ID = 0L

/** Categorías del nivel de países. */
private val COUNTRY_IDS = setOf(
    77690L,
    76188L,
    76190L,
    76207L,
    76197L,
    76202L,
    76201L,
    77688L,
    77689L,
    77988L,
    76191L,
    77691L,
    79127L,
    79134L,
    79145L,
    79147L,
    76194L,
)

/** Categorías genéricas: después de los países y del resto de categorías. */
private val GENERIC_IDS = setOf(
    76205L,
    77970L,
    77977L,
    76204L,
)

/** Categorías relegadas: van después de las genéricas. */
private val DEMOTED_IDS = setOf(
    76194L,
)

/** Etiqueta del grupo de los sin categoría, localizada según el idioma de la app. */
val UNCATEGORIZED_NAME: String
 get() = AppLanguage.str(R.string.common_uncategorized)

/**
 * Branch order matters: 76194 is in both DEMOTED_IDS and COUNTRY_IDS, so the demoted check must
 * come first or it would land in tier 3. Resulting order: Peru 0, fútbol 1, Argentina 2, countries
 * and Russia 3, others 4, generic 5, demoted 6.
 */
private fun tierOf(id: Long): Int = when (id) {
 PERU_ID -> 0
 FUTBOL_ID -> 1
 ARGENTINA_ID -> 2
 in DEMOTED_IDS -> 6          // tras las genéricas
 in COUNTRY_IDS, RUSSIA_ID -> 3
 in GENERIC_IDS -> 5
 else -> 4                    // resto de categorías
 }

/** Clave de dedup GLOBAL por nombre: el MISMO canal puede estar en varias categorías;
 *  se muestra UNA vez, en la primera sección según el orden de niveles. */
private fun channelKey(ch: Channel): String = ch.name.trim().lowercase()

/** Agrupa los canales en vivo por categoría, ordenadas por nivel; cada canal (por nombre)
 *  queda solo en el primer grupo que lo contiene, y dentro del grupo se ordena por nombre. */
fun buildChannelGroups(categories: List<LiveCategory>): List<ChannelGroup> {
    // Sorts names by Spanish collation rules instead of raw character codes.
    val collator = Collator.getInstance(Locale("es"))
    val seen = LinkedHashSet<String>()
    // Categorías por nivel (y orden original dentro del mismo nivel); la de todos los canales fuera.
    val live = categories.filter { it.id != ALL_CHANNELS_ID }
        .withIndex().sortedWith(compareBy({ tierOf(it.value.id) }, { it.index }))
        .map { it.value }

    // seen is shared by every group, so groups must be built in tier order. A channel listed under
    // Peru and a country appears only under Peru.
    val groups = live.mapNotNull { cat ->
        val chs = channelsOf(categories, cat.id).filter { seen.add(channelKey(it)) }
            .sortedWith { a, b -> collator.compare(a.name, b.name) }
        // A category whose channels all appeared in earlier groups is dropped, not shown empty.
        if (chs.isEmpty()) null else ChannelGroup(cat.id, cat.name, chs)
    }.toMutableList()

    // Los canales de la categoría general que no quedaron en ningún grupo van a "sin categoría".
    val leftover = channelsOf(categories, ALL_CHANNELS_ID)
        .filter { channelKey(it) !in seen }.sortedWith { a, b -> collator.compare(a.name, b.name) }
    // Only channels from the all-channels category that no group took go here, always as the last
    // group with id 0.
    if (leftover.isNotEmpty()) groups += ChannelGroup(UNCATEGORIZED_ID, UNCATEGORIZED_NAME, leftover)
    return groups
}

/**
 * Uses the first category with that id, or an empty list if none. Names that match after trim and
 * lowercase collapse to the first, so " CNN" and "cnn" count once.
 */
private fun channelsOf(list: List<LiveCategory>, id: Long): List<Channel> =
    list.firstOrNull { it.id == id }?.items
        ?.asSequence()
        ?.filter { it.mediaCode.isNotBlank() }     // solo canales con código
        ?.map { it.toDomain() }
        ?.distinctBy { channelKey(it) }
        ?.toList()
        .orEmpty()
