/*
 * Renders the phone detail page for one title by collecting the DetailViewModel's item, related,
 * favorite, episode, season, active-season and detail flows as state and laying them out in one
 * vertically scrolling column. Two private helpers parse `HH:MM:SS` strings: phoneDuration turns
 * them into localized hour/minute text for display, and durationMs turns them into milliseconds
 * for arithmetic. The screen combines those milliseconds with positions read from a ResumeStore to
 * decide which episode the Play button resumes and how many minutes remain. User actions leave
 * through onPlay with a title id and an episode id, onRelatedContent, onBack, the view model's
 * toggleFavorite, or the season chips.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Alignment
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.common.PlatformChips
import com.privonia.app.ui.common.PhoneOrientation
import com.privonia.app.ui.common.ResumeStore
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.i18n.AppLanguage

/** Humanize an `HH:MM:SS` duration into hours/minutes; anything else is returned unchanged.
 *  Wording comes from `AppLanguage` so it follows the in-app language. */
private fun phoneDuration(raw: String): String {
    // Exactly three colon-separated parts are required, so inputs like "1:30" or an empty string
    // come back unchanged; seconds are read by neither branch, e.g. "01:05:40" gives h=1, m=5 and
    // the hours-minutes string, while "00:42:10" gives the minutes-only string with 42.
    val p = raw.split(":")
    if (p.size != 3) return raw
    // A non-numeric hour or minute part returns the raw text instead of throwing; the seconds part
    // is never parsed here, so "01:05:xx" still formats.
    val h = p[0].toIntOrNull() ?: return raw
    val m = p[1].toIntOrNull() ?: return raw
    // A zero hour drops the hour part entirely, so a 42-minute item never reads as zero hours.
    return if (h > 0) AppLanguage.str(R.string.phone_duration_hm, h, m) else AppLanguage.str(R.string.phone_duration_m, m)
}

/** `HH:MM:SS` → milliseconds, for the continue/progress maths below. */
private fun durationMs(raw: String): Long {
    // Same three-part rule as phoneDuration, but every malformed case yields 0, which callers
    // treat as an unknown length because the remaining-time check needs the total to exceed the
    // saved position; e.g. "01:05:40" gives (3600 + 300 + 40) * 1000 = 3,940,000 ms.
    val p = raw.split(":")
    if (p.size != 3) return 0L
    val h = p[0].toLongOrNull() ?: return 0L
    val m = p[1].toLongOrNull() ?: return 0L
    // Unlike phoneDuration, the seconds part must parse here too, so "01:05:xx" yields 0.
    val s = p[2].toLongOrNull() ?: return 0L
    return (h * 3600 + m * 60 + s) * 1000
}

/**
 * Phone-native full detail: a hero backdrop with a gradient that melts into
 * the background, the title, year·duration·tags meta line, one big Play CTA,
 * My-List chip, synopsis + Read-more, and a cast/crew line.
 *
 * Reuses the same [DetailViewModel] for item, related rail, seasons and episodes.
 */
@Composable
fun PhoneDetailScreen(
    contentId: String,
    onBack: () -> Unit,
    onPlay: (String, String) -> Unit,
    onRelatedContent: (String) -> Unit,
    viewModel: DetailViewModel = hiltViewModel(),
) {
    PhoneOrientation()

    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and the last value stays on screen.
    val item by viewModel.item.collectAsStateWithLifecycle()
    val related by viewModel.related.collectAsStateWithLifecycle()
    val isFavorite by viewModel.isFavorite.collectAsStateWithLifecycle()
    val episodes by viewModel.episodes.collectAsStateWithLifecycle()
    val seasons by viewModel.seasons.collectAsStateWithLifecycle()
    val activeSeason by viewModel.activeSeason.collectAsStateWithLifecycle()
    val detail by viewModel.detail.collectAsStateWithLifecycle()

    // Synopsis is cut at 180 characters with a more/less toggle.
    var expanded by remember { mutableStateOf(false) }

    // Saved progress + remaining time, local to a VOD id (movie or episode). Keyed off the
    // current item/episode list so it refreshes once the detail resolves / a season loads.
    val context = LocalContext.current
    // remember keeps one ResumeStore across recompositions, built from the context seen on first
    // composition.
    val progressStore = remember { ResumeStore(context) }
    // Plain local copies of the delegated state, used as the remember keys below so the resume
    // pair is recomputed whenever the item or episode list changes.
    val vid = item
    val epList = episodes
    // What (if anything) is resumable for this title: for a series that's the view model's
    // resume-target episode (+ its saved position when it was found), falling back to the
    // first episode; for a movie it's its own saved position.
    val (resumeId, resumeMs) = remember(vid, epList) {
        // The movie case looks its saved position up under the screen's own contentId.
        val ownPosition = progressStore.positionOf(contentId)
        if (epList.isNotEmpty()) {
            // The view model's resume target is matched only against the currently loaded episode
            // list; if it is absent, resumeEp is null, the id falls back to the first episode and
            // the position to 0, so the label shows no continue text.
            val resumeEp = epList.firstOrNull { it.contentId == viewModel.resumeTarget() }
            (resumeEp?.contentId ?: epList.firstOrNull()?.contentId ?: "_") to
                (resumeEp?.let { progressStore.positionOf(it.contentId) } ?: 0L)
        } else {
            // Without episodes, the title itself is the resume target with its own stored
            // position.
            contentId to ownPosition
        }
    }
    // Total length comes from the resume episode's duration for a series, else the item's
    // duration; a missing one becomes "" and therefore 0.
    val totalMs = if (epList.isNotEmpty()) {
        durationMs(epList.firstOrNull { it.contentId == resumeId }?.duration ?: "")
    } else {
        durationMs(item?.duration ?: "")
    }
    // Remaining minutes appear only past 5 s of progress and before the end; division floors and
    // coerceAtLeast(1) keeps the last seconds visible, e.g. total 3,940,000 and position 3,900,000
    // give 40,000 / 60,000 = 0, raised to 1, while position 600,000 gives 55.
    val remainingMin = if (resumeMs > 5_000L && totalMs > resumeMs) {
        ((totalMs - resumeMs) / 60_000).toInt().coerceAtLeast(1)
    } else null

    // The back row is declared after the scrolling column inside this Box, so it draws on top of
    // the hero and stays fixed while the page scrolls.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The whole page scrolls as one Column; the nested LazyRows scroll horizontally, so they
        // do not conflict with this vertical scroll.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {

            // Hero: full-bleed backdrop melting into the screen background.
            Box(modifier = Modifier.fillMaxWidth().height(320.dp)) {
                // The backdrop falls back to the poster; while the item is still null the model is
                // null and nothing is loaded.
                AsyncImage(
                    model = item?.backdropUrl ?: item?.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The overlay is darkest at the top, lighter at 55% height, and ends in the theme
                // background so the image edge blends into the page below.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color(0x660A0A0D),
                                0.55f to Color(0x330A0A0D),
                                1f to MaterialTheme.colorScheme.background,
                            ),
                        ),
                )
            }

            // Body.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Long titles are capped at two lines with an ellipsis; a null item shows an empty
                // title.
                Text(
                    text = item?.name.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // Streaming-platform badges right under the title.
                item?.let { PlatformChips(it, Modifier.padding(top = 4.dp, bottom = 8.dp)) }

                // Meta line + rating badge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // listOfNotNull drops missing or blank fields, so separators never double up;
                    // e.g. year "2021", duration "01:45:00", blank tags give "2021 · " followed by
                    // the localized 1 h 45 min text.
                    val meta = listOfNotNull(
                        item?.year?.takeIf { it.isNotBlank() },
                        item?.duration?.takeIf { it.isNotBlank() }?.let { phoneDuration(it) },
                        item?.tags?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    // weight(1f) gives the meta text the width left over after the chips, so it
                    // ellipsizes instead of pushing them off-screen.
                    Text(
                        text = meta,
                        color = XtTextSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    PhoneMetaChip("13+")
                    Spacer(Modifier.width(6.dp))
                    PhoneMetaChip("HD", true)
                }

                // Primary CTA: big accent Play. For a series the label names the episode to
                // continue, and the remaining minutes are added when there's saved progress.
                val hasEpisodePicker = epList.size > 1 || seasons.size > 1
                // A resume episode is named only when there is an episode picker and more than 5 s
                // saved, so a single-episode title falls through to the movie-style labels.
                val resumeEp = if (hasEpisodePicker && resumeMs > 5_000L) epList.firstOrNull { it.contentId == resumeId } else null
                // Label priority is episode plus remaining minutes, episode only, remaining
                // minutes only, then plain Play; e.g. a series resuming episode 3 with 55 minutes
                // left uses the first branch with episodeTag(3) and 55.
                val label = when {
                    resumeEp != null && remainingMin != null ->
                        stringResource(R.string.phone_continue_ep_remaining, viewModel.episodeTag(resumeEp.number), remainingMin)
                    resumeEp != null ->
                        stringResource(R.string.phone_continue_ep, viewModel.episodeTag(resumeEp.number))
                    remainingMin != null ->
                        stringResource(R.string.phone_continue_remaining, remainingMin)
                    else -> stringResource(R.string.phone_play)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(XtAccent)
                        .navClick {
                            // Taps before the item has loaded do nothing.
                            item?.let { vod ->
                                // "_" marks a title without episodes.
                                val episodeId = if (episodes.isEmpty()) "_" else resumeId.ifBlank { episodes.first().contentId }
                                onPlay(vod.contentId, episodeId)
                            }
                        }
                        .padding(vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // A dark tint keeps the icon and label readable on the accent background.
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color(0xFF0A0A0D), modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = label,
                        color = Color(0xFF0A0A0D),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // My List / In My List, weighted to fill the row.
                    val chipMod = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(XtSurface2)
                    // The tap only calls toggleFavorite; the icon and label re-render from the
                    // isFavorite flow, so there is no local toggle state to keep in sync.
                    Row(
                        modifier = chipMod
                            .navClick { viewModel.toggleFavorite() }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // A filled accent heart marks an item already in the list; otherwise an
                        // outlined heart in the normal text colour.
                        Icon(
                            imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = null,
                            tint = if (isFavorite) XtAccent else XtText,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = if (isFavorite) stringResource(R.string.phone_in_my_list) else stringResource(R.string.phone_my_list),
                            color = XtText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // Synopsis, clamped with a Read-more toggle.
                val desc = item?.description.orEmpty()
                // When collapsed, the first 180 characters are kept, trailing whitespace is
                // trimmed and an ellipsis appended; a description of exactly 180 characters shows
                // in full with no toggle.
                val shown = if (expanded || desc.length <= 180) desc else desc.take(180).trimEnd() + "…"
                Text(text = shown, color = XtTextSecondary, fontSize = 14.sp)
                // The toggle exists only when truncation can happen; it flips the remembered
                // expanded flag, which is lost when the screen leaves composition.
                if (desc.length > 180) {
                    Text(
                        text = if (expanded) stringResource(R.string.phone_less) else stringResource(R.string.phone_more),
                        color = XtAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { expanded = !expanded }
                            .padding(horizontal = 2.dp, vertical = 4.dp),
                    )
                }

                // Cast.
                item?.actors?.takeIf { it.isNotBlank() }?.let {
                    // The cast line is limited to two lines and skipped when actors are blank or
                    // missing.
                    Text(
                        text = stringResource(R.string.phone_cast, it),
                        color = XtTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Director appears on one line, only when present and non-blank.
                item?.director?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = stringResource(R.string.phone_director, it),
                        color = XtTextSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Structured info rows. Only non-blank fields become rows, so a sparse
                // payload just shows less.
                detail?.let { d ->
                    Text(
                        text = stringResource(R.string.phone_details),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    val rows = buildList {
                        // The original title row is skipped when it matches the displayed name, so
                        // it never repeats the heading.
                        if (d.originalTitle.isNotBlank() && d.originalTitle != item?.name) {
                            add(stringResource(R.string.phone_info_original_title) to d.originalTitle)
                        }
                        if (d.releaseDate.isNotBlank()) add(stringResource(R.string.phone_info_release) to d.releaseDate)
                        if (d.duration.isNotBlank()) add(stringResource(R.string.phone_info_duration) to phoneDuration(d.duration))
                        if (d.countries.isNotEmpty()) add(stringResource(R.string.phone_info_country) to d.countries.joinToString(", "))
                        if (d.language.isNotBlank()) add(stringResource(R.string.phone_info_original_language) to d.language)
                        if (d.audio.isNotBlank()) add(stringResource(R.string.phone_info_audio) to d.audio)
                        if (d.subtitles.isNotBlank()) add(stringResource(R.string.phone_info_subtitles) to d.subtitles)
                        // The score is shown with an "IMDb" prefix, while the next row uses "IMDb"
                        // as its own label for the id.
                        if (d.score.isNotBlank()) add(stringResource(R.string.phone_info_rating) to "IMDb ${d.score}")
                        if (d.imdbId.isNotBlank()) add("IMDb" to d.imdbId)
                    }
                    // Labels sit in a fixed 112 dp column so values line up, and each value takes
                    // the remaining width and wraps.
                    rows.forEach { (label, value) ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(vertical = 2.dp),
                        ) {
                            Text(
                                text = label,
                                color = XtTextSecondary,
                                fontSize = 12.sp,
                                modifier = Modifier.width(112.dp),
                            )
                            Text(
                                text = value,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.sp,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }

                // Episodes for a series: a season picker (only when more than one season
                // exists) above one tappable episode card per row.
                if (seasons.size > 1 || episodes.size > 1) {
                    // This section uses the same condition as the Play label's episode picker, so
                    // naming an episode on the button and showing the list always go together.
                    Text(
                        text = stringResource(R.string.phone_episodes),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (seasons.size > 1) {
                        // Each chip gets the active season so the current one can be marked, and
                        // taps go to the view model.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(seasons) { season -> seasonChip(season, viewModel, activeSeason) }
                        }
                    }
                    // Each episode row plays that episode directly with the title id, bypassing
                    // the resume choice; rows are composed eagerly inside the scrolling column
                    // rather than lazily.
                    episodes.forEach { episode ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(XtSurface2)
                                .navClick { item?.let { onPlay(it.contentId, episode.contentId) } }
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                        ) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = null,
                                tint = XtAccent,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(10.dp))
                            // A blank episode name falls back to a numbered label.
                            Text(
                                text = episode.name.ifBlank { stringResource(R.string.phone_episode_plain, episode.number) },
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // Durations are shown only when present; phoneDuration passes any
                            // non-`HH:MM:SS` text through unchanged.
                            if (episode.duration.isNotBlank()) {
                                Text(
                                    text = phoneDuration(episode.duration),
                                    color = XtTextSecondary,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                }

                // Related rail.
                Text(
                    text = stringResource(R.string.phone_more_like_this),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // At most 12 related titles are shown, keyed by contentId so cards keep their
                    // identity across updates; LazyRow keys must be unique within the list.
                    items(related.take(12), key = { it.contentId }) { relatedCard(it, onRelatedContent) }
                }

                // Bottom spacing so the last rail does not sit flush against the screen edge.
                Spacer(Modifier.height(24.dp))
            }
        }

        // Back button floating over the hero, below the status bar.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { PhoneBackButton(onBack) }
    }
}
