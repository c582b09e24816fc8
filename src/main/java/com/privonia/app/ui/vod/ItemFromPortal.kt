package com.privonia.app.ui.vod

import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem

/**
 * Reconstruye el VodItem del asset desde el portal, completando nombre y tipo si vienen
 * vacíos. Si algo falla devuelve null.
 */
internal suspend fun VodPlayerViewModel.itemFromPortal(): VodItem? = runCatching {
    // runCatching turns any failure from the portal or the mapping into null.
    val asset = SlbApi.getItemData(seriesId, "0").optJSONObject("assetData")
    // A blank name falls back to baseTitle, and a blank type falls back to programType.
    asset?.let { vodCatalog.mapAsset(it)?.let { item ->
        item.copy(
            name = item.name.ifBlank { baseTitle },
            contentType = item.contentType.ifBlank { asset.optString("programType") }
        )
    } }
}.getOrNull()
