package com.privonia.app.ui.ultra

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.home.isAdultGroup
import com.privonia.data.repository.toDomain
import com.privonia.data.seed.LiveCategory
import com.privonia.data.seed.SeedChannel
import com.privonia.domain.model.Channel

/**
 * Agrupa el catálogo Ultra en secciones. Descarta los canales sin código de
 * medio y los repetidos con el mismo nombre; las secciones vacías no se muestran.
 */
fun buildUltraGroups(categories: List<LiveCategory>, adult: Boolean): List<ChannelGroup> {
    // The final sort is stable, so groups missing from ULTRA_FIRST keep the category order. The
    // adult filter looks only at the category name.
    return categories
        .filter { adult || !isAdultGroup(it.name) }
        .map { cat ->
            ChannelGroup(
                cat.id,
                cat.name,
                cat.items.filter { it.mediaCode.isNotBlank() }
                    .map { it.toDomain() }
                    .distinctBy { it.name.trim().lowercase() }
                    .sortedBy { it.name.lowercase() },
            )
        }
        .filter { it.channels.isNotEmpty() }
        .sortedBy { ultraPriority(it.name) }
}

/** Grupos de ULTRA_FIRST primero; el resto conserva el orden de la fuente. */
private fun ultraPriority(title: String): Int {
    // A title without "·" is matched whole. For example, "Ultra · Perú" becomes "PERÚ" and gets
    // rank 0.
    val sub = title.substringAfter("·").trim().uppercase()
    val i = ULTRA_FIRST.indexOf(sub)
    return if (i >= 0) i else ULTRA_FIRST.size
}

private val ULTRA_FIRST = listOf("PERÚ", "FÚTBOL PERÚ")
