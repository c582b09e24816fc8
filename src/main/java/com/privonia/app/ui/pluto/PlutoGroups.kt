package com.privonia.app.ui.pluto

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.data.repository.toDomain
import com.privonia.data.seed.LiveCategory

/** Mapea las categorías del catálogo a grupos de canales listos para la vista agrupada,
 *  ordenados A-Z dentro de cada categoría.
 *
 *  Solo se incluyen categorías con canales, y dentro de cada una se elimina la duplicidad
 *  de nombre. Los elementos sin `mediaCode` se quedan fuera. */
fun buildPlutoGroups(categories: List<LiveCategory>): List<ChannelGroup> =
    categories
        .map { category ->
            val seen = HashSet<String>()
            // Deduplication runs before sorting, so among names equal after trim and lowercase the
            // first item in catalog order wins. `seen` is per category, so the same name can still
            // appear in several groups.
            val channels = category.items
                .asSequence()
                .filter { it.mediaCode.isNotBlank() }
                .map { it.toDomain() }
                .filter { seen.add(it.name.trim().lowercase()) }
                .sortedBy { it.name.lowercase() }
                .toList()
            // A category whose items all lack `mediaCode` or are duplicates ends up empty here and
            // is dropped by the next filter.
            ChannelGroup(category.id, category.name, channels)
        }
        .filter { it.channels.isNotEmpty() }
