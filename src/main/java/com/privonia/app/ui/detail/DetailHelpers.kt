/*
 * Helpers for the VOD detail screen: find an item together with its section siblings, turn audio
 * language tags into readable labels, and rank other items by shared genre tags.
 */
package com.privonia.app.ui.detail

import com.privonia.app.R
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import com.privonia.domain.i18n.AppLanguage
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Stops at the first section that contains contentId and publishes that item plus the section's
 * other items; when nothing matches, both flows keep their previous values.
 */
internal fun List<VodSection>.findSectionItem(
    contentId: String,
    item: MutableStateFlow<VodItem?>,
    related: MutableStateFlow<List<VodItem>>,
) {
    for (s in this) {
        val found = s.items.firstOrNull { it.contentId == contentId }
        if (found != null) {
            item.value = found
            related.value = s.items.filter { it.contentId != contentId }
            return
        }
    }
}

internal fun audioLabel(tag: String): String {
    // Only the first three letters are compared, ignoring case. "English" matches "eng", but
    // "en-US" becomes "en-" and falls through. Any other tag is returned unchanged.
    val lc = tag.take(3).lowercase(Locale.ROOT)
    return when (lc) {
        "spa", "es" -> AppLanguage.str(R.string.detail_lang_spanish)
        "eng", "en" -> AppLanguage.str(R.string.detail_lang_english)
        "por", "pt" -> AppLanguage.str(R.string.detail_lang_portuguese)
        else -> tag
    }
}

/** Maps a content type to "series" or "movie", or null when unknown. */
private fun kindOf(v: VodItem): String? = when (v.contentType.lowercase(Locale.ROOT)) {
    "series", "teleplay", "0" -> "series"
    "movie", "1" -> "movie"
    else -> null
}

/**
 * Candidates are the other items across all sections, deduplicated by contentId. Their kind must
 * match unless either kind is unknown. They are ranked by the number of shared tags, then by
 * scoreValue, and capped at 30. For example, tags "Drama, Crime" against "crime,comedy" share one
 * tag.
 */
internal fun relatedByGenre(sections: List<VodSection>, me: VodItem): List<VodItem> {
    fun genres(item: VodItem): Set<String> =
        item.tags.split(",")
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()

    val myGenres = genres(me)
    if (myGenres.isEmpty()) return emptyList()
    val all = sections.asSequence()
        .flatMap { it.items.asSequence() }
        .filter { it.contentId != me.contentId }
        .filter { kindOf(me) == null || kindOf(it) == null || kindOf(it) == kindOf(me) }
        .distinctBy { it.contentId }
    
    val scored = all.map { item ->
        val g = genres(item)
        val shared = g.intersect(myGenres).size
        Pair(item, shared)
    }.filter { (_, shared) -> shared > 0 }
      .sortedWith(compareByDescending<Pair<VodItem, Int>> { it.second }
          .thenByDescending { (item, _) -> item.scoreValue })
    
    return scored.take(30).map { it.first }.toList()
}
