package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection

/** Resuelve los favoritos de contenido (los que no empiezan con "live:") a los
 *  VodItem del catálogo ya cargado, en el orden de los favoritos. Los que no
 *  están en las secciones actuales se omiten. */
internal fun vodFavorites(favorites: List<String>, sections: List<VodSection>): List<VodItem> {
    // If a contentId repeats across sections, the first section's item wins.
    val items = sections.flatMap { it.items }
    // Result follows favorites order, not catalog order.
    return favorites
        .filter { !it.startsWith("live:") }
        .mapNotNull { id -> items.firstOrNull { it.contentId == id } }
}
