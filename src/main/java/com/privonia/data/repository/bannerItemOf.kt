/*
 * Forwards a banner lookup by id unchanged to the catalog's bannerOf.
 */
package com.privonia.data.repository

suspend fun VodCatalog.bannerItemOf(id: String): BannerItem? = bannerOf(id)
