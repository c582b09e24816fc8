/*
 * Builds the detail page for one video item from the state flows of DetailViewModel, each
 * collected with collectAsStateWithLifecycle so the page recomposes whenever the model emits. The
 * page stacks hero artwork with a fading overlay, a fixed back button, and then a scrolling column
 * with the title, metadata, action buttons, a collapsible description, extended info rows, season
 * tabs with episodes, and related items. User actions go one of two ways: favorite and season
 * changes call into the view model, while playback, back and related-item taps go up through the
 * navigation callbacks. MetaRow and ActionButton draw repeated pieces, and openTrailer hands a
 * search query to an outside app.
 */
package com.privonia.app.ui.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.common.PlatformChips
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.common.navInputRoot
import com.privonia.app.ui.components.VodCard
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.seed.VodItem

/**
 * Item fields are read through safe calls everywhere here, so before the item loads the page shows
 * empty text and the play, trailer and episode taps do nothing. The contentId parameter is not
 * read; the view model supplies the content.
 */
@Composable
fun DetailScreen(
    @Suppress("UNUSED_PARAMETER") contentId: String,
    onBack: () -> Unit,
    onPlay: (contentId: String, episodeId: String) -> Unit = { _, _ -> },
    onRelatedContent: (String) -> Unit = {},
    model: DetailViewModel = hiltViewModel(),
) {
    val item by model.item.collectAsStateWithLifecycle()
    val related by model.related.collectAsStateWithLifecycle()
    val isFavorite by model.isFavorite.collectAsStateWithLifecycle()
    val episodes by model.episodes.collectAsStateWithLifecycle()
    val seasons by model.seasons.collectAsStateWithLifecycle()
    val activeSeason by model.activeSeason.collectAsStateWithLifecycle()
    val detail by model.detail.collectAsStateWithLifecycle()
    // Expand state lives only in this composable, not in the view model, so it is lost when the
    // screen leaves composition.
    var expanded by remember { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .navInputRoot()
    ) {
        // The backdrop is preferred and the poster is the fallback; when both are null the image
        // area stays empty but keeps its 320 dp height.
        AsyncImage(
            model = item?.backdropUrl ?: item?.posterUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(320.dp),
        )
        // This box comes after the image in the same Box, so it draws on top of it; the gradient
        // runs from a light black tint into the page background so the artwork blends into the
        // content below.
        Box(
            Modifier
                .fillMaxWidth()
                .height(320.dp)
                .background(
                    Brush.verticalGradient(listOf(Color.Black.copy(0.2f), MaterialTheme.colorScheme.background)),
                ),
        )

        // The column sits inside the outer Box, so it overlays the artwork. The header row is 28 +
        // 64 + 12 = 104 dp tall and the spacer adds 180 dp, so the title starts at 284 dp, inside
        // the lower part of the 320 dp image.
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, top = 28.dp, end = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A 64 dp button around a 34 dp icon gives a larger touch and focus target than
                // the icon alone.
                IconButton(onClick = onBack, modifier = Modifier.size(64.dp)) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.size(34.dp),
                    )
                }
            }

            Spacer(Modifier.height(180.dp))

            // Only this inner column scrolls; the back row and the 180 dp spacer above it stay
            // fixed while the details scroll beneath.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Text(
                    text = item?.name.orEmpty(),
                    style = MaterialTheme.typography.displayMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                MetaRow(item)
                // Chips are drawn only once the item exists, since PlatformChips takes a non-null
                // item.
                item?.let { PlatformChips(it, Modifier.padding(top = 10.dp)) }
                Spacer(Modifier.height(16.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The resume target is asked of the model directly rather than collected as a
                    // flow. remember keys it on episodes and item, so it is recomputed when either
                    // changes and reused across other recompositions.
                    val resumeId = remember(episodes, item) { model.resumeTarget() }
                    val resumeEp = episodes.firstOrNull { it.contentId == resumeId }
                    // One item with a single episode and a single season counts as a film. More
                    // than one of either counts as a series, the same test that shows the episode
                    // section below.
                    val isSeries = episodes.size > 1 || seasons.size > 1
                    // Example: a resume id matching episode 3 of a series gives the "continue"
                    // label with episodeTag(3). A resume id with no matching entry in the current
                    // episode list, or on a film, gives the plain continue label. No resume id
                    // gives play.
                    val playLabel = when {
                        resumeEp != null && isSeries ->
                            stringResource(R.string.detail_continue_ep, model.episodeTag(resumeEp.number))
                        resumeId != null -> stringResource(R.string.detail_continue)
                        else -> stringResource(R.string.detail_play)
                    }
                    // The episode passed to onPlay is the resume id if there is one, else the
                    // first listed episode, else the literal "_". For example, no resume id and
                    // episodes [e1, e2] plays e1.
                    ActionButton(
                        label = playLabel,
                        primary = true,
                        onClick = {
                            item?.let { onPlay(it.contentId, resumeId ?: episodes.firstOrNull()?.contentId ?: "_") }
                        },
                    )
                    // The label and, through the selected flag, the filled or outlined heart both
                    // follow isFavorite; the list change itself belongs to toggleFavorite.
                    ActionButton(
                        label = if (isFavorite) stringResource(R.string.detail_in_my_list) else stringResource(R.string.detail_my_list),
                        selected = isFavorite,
                        onClick = { model.toggleFavorite() },
                    )
                    // LocalContext is read here during composition because composition locals
                    // cannot be read inside the onClick lambda.
                    val ctx = LocalContext.current
                    ActionButton(
                        label = stringResource(R.string.detail_trailer),
                        icon = Icons.Filled.Movie,
                        onClick = { item?.let { openTrailer(ctx, it.name) } },
                    )
                }

                Spacer(Modifier.height(18.dp))
                // Descriptions of up to 180 characters are shown whole. Longer ones are cut, for
                // example a 250-character text shows its first 180 characters with trailing spaces
                // trimmed and an ellipsis added, until expanded.
                val description = item?.description.orEmpty()
                Text(
                    text = if (expanded || description.length <= 180) description else description.take(180).trimEnd() + "…",
                    style = MaterialTheme.typography.bodyLarge,
                    color = xtTextSecondary,
                )
                // The more/less toggle appears only when there is text to hide, so a description
                // of exactly 180 characters has no toggle.
                if (description.length > 180) {
                    Text(
                        text = if (expanded) stringResource(R.string.detail_less) else stringResource(R.string.detail_more),
                        style = MaterialTheme.typography.labelLarge,
                        color = xtAccent,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { expanded = !expanded }
                            .padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                }

                // Blank or null actor and director fields add no line at all, not an empty label.
                item?.actors?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = stringResource(R.string.detail_actors_fmt, it),
                        style = MaterialTheme.typography.bodyMedium,
                        color = xtTextSecondary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                item?.director?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = stringResource(R.string.detail_director_fmt, it),
                        style = MaterialTheme.typography.bodyMedium,
                        color = xtTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Extended info
                detail?.let { d ->
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = stringResource(R.string.detail_info),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(10.dp))
                    // buildList is inline, so stringResource can be called inside it during
                    // composition. Each row appears only when its field has content. The original
                    // title is also skipped when it equals the shown name, subscriber and like
                    // counts are skipped when they are "0", and the score is prefixed with "IMDb".
                    buildList {
                        if (d.originalTitle.isNotBlank() && d.originalTitle != item?.name)
                            add(stringResource(R.string.detail_original_title) to d.originalTitle)
                        if (d.director.isNotBlank()) add(stringResource(R.string.detail_director) to d.director)
                        if (d.cast.isNotBlank()) add(stringResource(R.string.detail_cast) to d.cast)
                        if (d.releaseDate.isNotBlank()) add(stringResource(R.string.detail_release) to d.releaseDate)
                        if (d.duration.isNotBlank()) add(stringResource(R.string.detail_duration) to d.duration)
                        if (d.countries.isNotEmpty()) add(stringResource(R.string.detail_country) to d.countries.joinToString(", "))
                        if (d.language.isNotBlank()) add(stringResource(R.string.detail_original_language) to d.language)
                        if (d.audio.isNotBlank()) add(stringResource(R.string.detail_audio) to d.audio)
                        if (d.subtitles.isNotBlank()) add(stringResource(R.string.detail_subtitles) to d.subtitles)
                        if (d.score.isNotBlank()) add(stringResource(R.string.detail_score) to "IMDb ${d.score}")
                        if (d.imdbId.isNotBlank()) add("IMDb" to d.imdbId)
                        if (d.subscribeNum.isNotBlank() && d.subscribeNum != "0")
                            add(stringResource(R.string.detail_subscribers) to d.subscribeNum)
                        if (d.loveCount.isNotBlank() && d.loveCount != "0")
                            add(stringResource(R.string.detail_likes) to d.loveCount)
                    }.forEach { (label, value) ->
                        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            // The fixed 150 dp label width lines up the values in one column; the
                            // value takes the remaining width through weight and wraps rather than
                            // truncating.
                            Text(
                                text = label,
                                style = MaterialTheme.typography.bodyMedium,
                                color = xtTextSecondary,
                                modifier = Modifier.width(150.dp),
                            )
                            Text(
                                text = value,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }

                // Episodes (inline list for series) with season tabs
                if (seasons.size > 1 || episodes.size > 1) {
                    // The episode section uses the same test as isSeries, so the play label and
                    // this list always agree.
                    Spacer(Modifier.height(22.dp))
                    Text(
                        text = stringResource(R.string.detail_episodes),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Tabs appear only with more than one season. A tab is highlighted when its
                    // number equals activeSeason; a tap calls selectSeason, and the list below
                    // shows whatever episodes the model then emits.
                    if (seasons.size > 1) {
                        Spacer(Modifier.height(10.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(seasons) { s ->
                                val active = s.number == activeSeason
                                Text(
                                    text = stringResource(R.string.detail_season_fmt, s.number),
                                    style = MaterialTheme.typography.labelLarge,
                                    color = if (active) Color.White else xtTextSecondary,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (active) xtAccent else xtSurface2)
                                        .clickable { model.selectSeason(s.number) }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Episodes are drawn with forEach inside the scrolling column, not a lazy
                    // list, so every episode is composed at once. A tap plays that episode under
                    // the item's content id.
                    episodes.forEach { ep ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(xtSurface2)
                                .clickable { item?.let { onPlay(it.contentId, ep.contentId) } }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.width(20.dp),
                                tint = xtAccent,
                            )
                            Spacer(Modifier.width(10.dp))
                            // An episode with a blank name falls back to a numbered label built
                            // from its number.
                            Text(
                                text = ep.name.ifBlank { stringResource(R.string.detail_episode_fmt, ep.number) },
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            if (ep.duration.isNotBlank()) {
                                Text(
                                    text = ep.duration,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = xtTextSecondary,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))
                Text(
                    text = stringResource(R.string.detail_more_like_this),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most 12 related items are shown, each card at a fixed 130 dp width in a
                    // horizontally scrolling row; a tap passes the related item's id up.
                    related.take(12).forEach { rel ->
                        Box(Modifier.width(130.dp)) {
                            VodCard(rel, onClick = { onRelatedContent(rel.contentId) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing for a null item. Non-blank year, duration and tags are joined with " · ", for
 * example year "2021", blank duration and tags "Drama" give "2021 · Drama". If all three are blank
 * the text is empty, but the two badges still show.
 */
@Composable
private fun MetaRow(item: VodItem?) {
    if (item == null) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        val meta = buildList {
            if (item.year.isNotBlank()) add(item.year)
            if (item.duration.isNotBlank()) add(item.duration)
            if (item.tags.isNotBlank()) add(item.tags)
        }.joinToString(" · ")
        Text(
            text = meta,
            style = MaterialTheme.typography.bodyMedium,
            color = xtTextSecondary,
        )
        Spacer(Modifier.width(10.dp))
        // The "13+" and "HD" badges are fixed text and appear for every item whatever its data.
        Text(
            text = "13+",
            style = MaterialTheme.typography.labelMedium,
            color = xtTextSecondary,
            modifier = Modifier
                .background(xtSurface2, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "HD",
            style = MaterialTheme.typography.labelMedium,
            color = xtAccent,
            modifier = Modifier
                .background(xtSurface2, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * A primary button uses an accent background and white content, others use the surface color. An
 * explicit icon wins over the default. Without one, primary gets a play arrow, selected a filled
 * heart, and anything else an outlined heart, which is why the trailer button passes its own icon.
 * Clicks go through navClick rather than clickable.
 */
@Composable
private fun ActionButton(
    label: String,
    primary: Boolean = false,
    selected: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val bg = if (primary) xtAccent else xtSurface2
    val fg = if (primary) Color.White else MaterialTheme.colorScheme.onSurface
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .navClick(onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val realIcon = icon ?: when {
            primary -> Icons.Filled.PlayArrow
            selected -> Icons.Filled.Favorite
            else -> Icons.Filled.FavoriteBorder
        }
        // The icon's content description is the same label as the text beside it.
        Icon(realIcon, contentDescription = label, modifier = Modifier.width(18.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
    }
}

/**
 * Uri.encode percent-escapes the title, so spaces and reserved characters in it cannot break the
 * query. ACTION_VIEW leaves the choice of app to the system, and runCatching drops any failure to
 * start it, so the tap then does nothing.
 */
private fun openTrailer(context: Context, title: String) {
    val q = Uri.encode("$title trailer")
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=$q"))
    runCatching { context.startActivity(intent) }
}
