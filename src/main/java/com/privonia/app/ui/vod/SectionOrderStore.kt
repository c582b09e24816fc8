package com.privonia.app.ui.vod

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Store en memoria (proceso) del orden de las listas por vista, identificado por las ids de item.
 */
object SectionOrderStore {
    val ids = HashMap<String, List<String>>()        // vista → ids
    // Vistas que ya se han desplazado.
    val scrolled = HashSet<String>()
    /**
     * Unlike ids and scrolled, this is a snapshot map, so Compose readers recompose when a view's
     * version changes.
     */
    val generation: SnapshotStateMap<String, Int> = mutableStateMapOf() // vista → versión del orden
}
