/*
 * Immutable title, meta and description text plus optional image URL and content id.
 */
package com.privonia.app.ui.tv

internal data class TvHeroInfo(
    val title: String,
    val meta: String,
    val description: String,
    val imageUrl: String?,
    val contentId: String? = null,
)
