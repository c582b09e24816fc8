/*
 * Renders a TV detail page for one title and sends playback and navigation back to the caller
 * through onPlay and onRelated. TvDetailScreen reads every piece of state from DetailViewModel
 * flows and stacks a backdrop, two gradients and a vertical lazy list of sections: header,
 * actions, seasons, episodes, details sheet and related titles. Sections appear only when their
 * data is present, so the page grows as the view model fills in. Each play path goes through the
 * local play function, which forwards the title id and a resume target. A single FocusRequester is
 * shared by whichever play button is composed, and a retrying effect moves focus onto it once the
 * title loads.
 */
package com.privonia.app.ui.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.composed
import androidx.compose.foundation.border
import androidx.compose.ui.focus.onFocusChanged
import com.privonia.app.ui.detail.VodEpisode
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.ui.graphics.vector.ImageVector
import com.privonia.app.ui.common.ResumeStore
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.privonia.app.R
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.theme.xtBackground
import com.privonia.app.ui.theme.xtBrandAmber
import com.privonia.app.ui.theme.xtBrandOrange
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.i18n.AppLanguage
import kotlinx.coroutines.delay

/** Pantalla de detalle para TV: imagen de fondo, cabecera con metadatos,
 *  fila de acciones, temporadas, episodios, ficha técnica y relacionados. */
@Composable
fun TvDetailScreen(
    onPlay: (contentId: String, resumeTarget: String) -> Unit,
    onRelated: (contentId: String) -> Unit,
    model: DetailViewModel = hiltViewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED; any change recomposes the whole screen, including the lazy
    // list's section set.
    val item by model.item.collectAsStateWithLifecycle()
    val related by model.related.collectAsStateWithLifecycle()
    val isFav by model.isFavorite.collectAsStateWithLifecycle()
    val episodes by model.episodes.collectAsStateWithLifecycle()
    val seasons by model.seasons.collectAsStateWithLifecycle()
    val activeSeason by model.activeSeason.collectAsStateWithLifecycle()
    val detail by model.detail.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Only one of the two play buttons attaches this requester in a given composition, so the
    // focus effect always targets whichever one is showing.
    val playFocus = remember { FocusRequester() }
    // The key is the boolean, not the item, so the effect restarts only when the title goes from
    // absent to present (or back), not on every update of the item.
    LaunchedEffect(item != null) {
        if (item != null) {
            // Varios intentos: el LazyColumn necesita componer la fila de
            // acciones antes de que el FocusRequester tenga destino.
            repeat(10) {
                // Ten attempts 150 ms apart cover about 1.5 s. They stop after the first one
                // succeeds, and runCatching swallows the exception requestFocus throws while no
                // button is attached yet.
                delay(150)
                // Returning from the effect ends the loop early; if all ten attempts fail, focus
                // is left wherever Compose placed it.
                if (runCatching { playFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        }
    }

    // Does nothing while the title is still null; otherwise it pairs the title's contentId with
    // the chosen resume target.
    fun play(resumeTarget: String) {
        val it = item ?: return
        onPlay(it.contentId, resumeTarget)
    }

    val currentItem = item
    // Recomputed only when the episode list or the item changes, so the resume target follows
    // season switches and reloads without being asked for on every recomposition.
    val resumeTarget = remember(episodes, currentItem) { model.resumeTarget() }
    // Null when the resume target is not among the listed episodes, for example when it belongs to
    // another season; that choice picks the plain play button below.
    val currentEpisode = episodes.firstOrNull { it.contentId == resumeTarget }
    // Children draw in declaration order: backdrop image, left-to-right fade, bottom fade, then
    // the scrolling list on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(xtBackground),
    ) {
        // Imagen de fondo a pantalla completa (backdrop o, si falta, póster).
        AsyncImage(
            model = currentItem?.backdropUrl ?: currentItem?.posterUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Degradado horizontal detrás de los metadatos (zona izquierda) para
        // que el texto sea legible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to xtBackground,
                        0.50f to xtBackground.copy(alpha = 0.75f),
                        1f to Color.Transparent,
                    ),
                ),
        )
        // Fundido vertical hacia xtBackground en la parte inferior.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.30f to Color.Transparent,
                        0.75f to xtBackground,
                    ),
                ),
        )

        // Lista scrolleable para que episodios/relacionados se alcancen al
        // bajar con el control.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusRestorer(),
            contentPadding = PaddingValues(
                top = TvSafe.vertical + 24.dp,
                bottom = TvSafe.vertical + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // — Cabecera: póster + info + sinopsis ——————————————————————————
            item(key = "head") {
                // While the title is null this keyed item composes nothing, so the list keeps its
                // slot and the header fills in once data arrives.
                val content = currentItem ?: return@item
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TvSafe.horizontal)
                        .padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Fila: póster + texto.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(30.dp),
                    ) {
                        // A height of 240 gives a 160 dp wide poster through PosterLike's integer
                        // 2:3 width.
                        PosterLike(content.posterUrl, size = 240)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Categoría pequeña y amarilla arriba del título.
                            content.tags.split(",").map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let { cat ->
                                Text(
                                    text = cat,
                                    color = xtBrandAmber,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Text(
                                text = content.name,
                                color = xtText,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Rating de la comunidad en formato ★ x.x/5 (la nota va de 0 a 10).
                            val communityRating = content.scoreValue / 2.0
                            // A zero or negative loveCount becomes null, which hides the vote
                            // label while still letting the rating show.
                            val communityVotes = content.loveCount.takeIf { it > 0 }
                            // The whole rating row is skipped when the score is zero or negative;
                            // for example a scoreValue of 7.6 shows "★ 3.8/5".
                            if (communityRating > 0.0) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)
                                ) {
                                    Text(
                                        text = "★ " + "%.1f".format(communityRating) + "/5",
                                        color = xtBrandAmber,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    // Exactly one vote uses the singular string; any other
                                    // positive count goes through the formatted plural string.
                                    if (communityVotes != null) {
                                        Text(
                                            text = if (communityVotes == 1) AppLanguage.str(R.string.tv_vote)
                                                   else AppLanguage.str(
                                                       R.string.tv_votes_fmt,
                                                       communityVotes.toString(),
                                                   ),
                                            color = xtTextSecondary,
                                            fontSize = 14.sp,
                                        )
                                    }
                                }
                            }
                            // Metadatos (tipo contenedor + duración + año).
                            val metaLine = buildString {
                                // Only "movie" in both fields is a movie; any other contentType
                                // with programType "movie" also counts as a movie, while both
                                // fields differing from "movie" give the series label.
                                if (content.contentType != "movie" && content.programType != "movie") append(AppLanguage.str(R.string.home_kind_series)) else append(AppLanguage.str(R.string.home_kind_movie))
                                // Zero or negative duration and year are skipped. For example, a
                                // 95-minute movie ("01:35:00") with no year gives "<movie>  ·  95 <min>".
                                (content.duration.split(":").takeIf { it.size == 3 }?.let { (h, m) -> (h.toIntOrNull() ?: 0) * 60 + (m.toIntOrNull() ?: 0) } ?: 0).takeIf { it > 0 }?.let { append("  \u00B7  "); append(it); append(" ") ; append(AppLanguage.str(R.string.tv_min)) }
                                // The year text is appended as stored, but only when it parses to
                                // a positive integer; blank, non-numeric or "0" years are left
                                // out.
                                content.year.takeIf { (it.toIntOrNull() ?: 0) > 0 }?.let { append("  \u00B7  "); append(it) }
                            }
                            // metaLine always has at least the kind label, so this line is never
                            // empty.
                            Text(text = metaLine, color = xtTextSecondary, fontSize = 14.sp)
                            // Sección sinopsis con título pequeño.
                            val sinopsis = content.description
                            // Both the synopsis heading and its text are skipped when the
                            // description is empty or whitespace.
                            if (sinopsis.isNotBlank()) {
                                Text(
                                    text = AppLanguage.str(R.string.tv_synopsis),
                                    color = xtText,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Long synopses are cut to three lines with an ellipsis; the full
                                // text is not reachable from this screen.
                                Text(
                                    text = sinopsis,
                                    color = xtText.copy(alpha = 0.88f),
                                    fontSize = 15.sp,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                    lineHeight = 21.sp,
                                )
                            }
                        }
                    }
                }
            }

            // — Fila de acciones centrada ——————————————————————————————————
            // Reproducir toma el foco al abrir.
            item(key = "actions") {
                // The context is captured here for the resume store read and the trailer intent
                // inside this item.
                val ctx = context
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TvSafe.horizontal),
                    horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Con episodio a retomar: botón de reanudar; sin episodio:
                    // botón de reproducir simple.
                    if (currentEpisode != null) {
                        // This button's label reads the stored position of the episode being
                        // resumed, and its click resumes that same episode id.
                        ResumeButton(
                            context = ctx,
                            episodeId = currentEpisode.contentId,
                            focusRequester = playFocus,
                            onPlay = { play(currentEpisode.contentId) },
                            modifier = Modifier.focusFrame(),
                        )
                    } else {
                        // This branch still passes resumeTarget, so playback goes to whatever the
                        // view model returned even when no listed episode matched it; with none,
                        // the first episode, or "_" (the title itself) as the shared detail does.
                        OutlinedButton(
                            onClick = { play(resumeTarget ?: episodes.firstOrNull()?.contentId ?: "_") },
                            modifier = Modifier
                                .tvFocusable(
                                    cornerRadius = 12.dp,
                                    scale = 1.05f,
                                    fillColor = xtBrandAmber,
                                    strokeColor = xtBrandAmber,
                                )
                                .focusFrame()
                                .focusRequester(playFocus),
                        ) {
                            // The label comes from the R string; the button's look while focused
                            // comes from tvFocusable and focusFrame.
                            Text(stringResource(R.string.tv_play))
                        }
                    }
                    // Watchlist / Favoritos / + — iconos sin texto.
                    TvWatchlistButton(model)
                    // The watchlist, favourites and add buttons all toggle the same favourite
                    // state, so pressing any one flips the icons of all three.
                    TvFavoritesButton(model)
                    ItemAddButton(model)
                    // A snapshot of the item for the click lambda; the trailer button does nothing
                    // until the title has loaded.
                    val innerContent = currentItem
                    Button(
                        onClick = { if (innerContent != null) openTvTrailer(ctx, innerContent.name) },
                        modifier = Modifier
                            .tvFocusable(
                                cornerRadius = 12.dp,
                                scale = 1.05f,
                                fillColor = xtSurface2.copy(alpha = 0.7f),
                                strokeColor = xtTextSecondary,
                            )
                            .focusFrame(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    ) { Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.tv_play)) }
                    // Marcar como visto.
                    IconButton(
                        onClick = { model.toggleSeen() },
                        modifier = Modifier
                            .tvFocusable(
                                cornerRadius = 999.dp,
                                scale = 1.1f,
                                fillColor = xtSurface2.copy(alpha = 0.7f),
                                strokeColor = xtBrandOrange,
                            )
                            .focusFrame(),
                    ) { Icon(Icons.Default.Check, contentDescription = "Vistos", tint = xtBrandOrange) }
                }
            }

            // — Temporadas (solo series): fila de botones, la activa resaltada.
            if (seasons.size > 1) {
                // Added only when there are at least two seasons; a single-season series shows no
                // season picker.
                item(key = "seasons") {
                    // Heading and button row share the same horizontal safe padding as the other
                    // sections.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = TvSafe.horizontal),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            stringResource(R.string.tv_seasons),
                            color = xtText,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // The row scrolls sideways, so long season lists stay reachable with the
                        // D-pad instead of wrapping.
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            seasons.forEach { season ->
                                val selected = season.number == activeSeason
                                // Clicking asks the view model to switch seasons; the new
                                // activeSeason then restyles the buttons and the new episode list
                                // replaces the cards below.
                                Button(
                                    onClick = { model.selectSeason(season.number) },
                                    modifier = Modifier.focusFrame().height(34.dp),
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (selected) xtBackground.copy(alpha = 0.35f) else xtSurface2.copy(alpha = 0.6f),
                                        contentColor = if (selected) xtText else xtTextSecondary,
                                    ),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                                ) {
                                    // The season number is passed into the format string, and the
                                    // selected season is also shown in bold.
                                    Text(
                                        text = stringResource(R.string.detail_season_fmt, season.number),
                                        fontSize = 15.sp,
                                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // — Episodios (solo series) ————————————————————————————————————
            if (episodes.size > 1 || seasons.size > 1) {
                // Shown for multi-episode titles or whenever a season picker is present, so a
                // one-episode, one-season title has no episode section.
                item(key = "episodes") {
                    // Encabezado con el número de episodios.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = TvSafe.horizontal)
                            .padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The count is the size of the current list, which holds only the active
                        // season's episodes.
                        TvSectionHeader(
                            title = "Episodios",
                            count = episodes.size,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(28.dp)) {
                            // Episodios de la temporada activa.
                            for (ep in episodes) {
                                // Each card starts playback with its own episode id as the resume
                                // target, independent of the stored resume episode.
                                TvEpisodeCard(
                                    ep,
                                    onPlay = { play(ep.contentId) },
                                )
                            }
                        }
                    }
                }
            }

            // — Ficha técnica (título original, director, reparto, etc.) a
            //   dos columnas, solo con los datos presentes.
            detail?.let { d ->
                val pairs = buildList {
                    // The original title is listed only when it differs from the displayed name;
                    // with the item still null, any non-blank original title is listed.
                    if (d.originalTitle.isNotBlank() && d.originalTitle != currentItem?.name)
                        add(AppLanguage.str(R.string.tv_original_title) to d.originalTitle)
                    // Each remaining field is added only when non-blank, in a fixed order that
                    // sets the two-column layout, pairs filling left then right.
                    if (d.director.isNotBlank()) add(AppLanguage.str(R.string.tv_director) to d.director)
                    if (d.cast.isNotBlank()) add(AppLanguage.str(R.string.tv_cast) to d.cast)
                    if (d.releaseDate.isNotBlank()) add(AppLanguage.str(R.string.tv_release) to d.releaseDate)
                    if (d.duration.isNotBlank()) add(AppLanguage.str(R.string.tv_duration) to d.duration)
                    // Countries are joined with commas; an empty list adds no row.
                    if (d.countries.isNotEmpty()) add(AppLanguage.str(R.string.tv_country) to d.countries.joinToString(", "))
                    if (d.language.isNotBlank()) add(AppLanguage.str(R.string.tv_original_language) to d.language)
                    // The IMDb value is the score, followed by a middle dot and the id when an id
                    // is present; with no score the row is skipped even if an id exists.
                    if (d.score.isNotBlank()) add("IMDb" to d.score + if (d.imdbId.isNotBlank()) "  \u00B7  " + d.imdbId else "")
                }
                // A null detail or one with no usable fields adds no list item at all, so no empty
                // card is drawn.
                if (pairs.isNotEmpty()) item(key = "ficha") { TvFicha(pairs) }
            }

            // — Relacionados ———————————————————————————————————————————————
            if (related.isNotEmpty()) {
                // The related row is added only when the view model returned at least one related
                // title.
                item(key = "related") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = TvSafe.horizontal)
                            .padding(top = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Section title for the related titles row, above the horizontal list.
                        Text(
                            text = stringResource(R.string.tv_more_like_this),
                            color = xtText,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // focusRestorer lets focus return to the last poster focused in this row
                        // when the user moves back into it.
                        LazyRow(
                            contentPadding = PaddingValues(end = TvSafe.horizontal),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.focusRestorer(),
                        ) {
                            // Posters are keyed by contentId, so related titles must have distinct
                            // ids; lazy lists reject repeated keys.
                            items(related, key = { it.contentId }) { r ->
                                TvPosterCard(r, null, onFocused = {}, onOpen = { onRelated(r.contentId) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Abre YouTube con la búsqueda del tráiler. */
internal fun openTvTrailer(ctx: Context, name: String) {
    // The title plus " trailer" is URL-encoded so spaces and symbols survive as a query value.
    val q = Uri.encode(name + " trailer")
    // The intent carries only a web search URL; whichever app handles it chooses what opens.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=$q"))
    // Any failure to start an activity, such as no app being able to handle the URL, is swallowed
    // and the result dropped.
    runCatching { ctx.startActivity(intent) }
}

/** Ficha técnica en dos columnas (pares etiqueta/valor) dentro de una tarjeta
 *  enfocable. Usa el palette [xtText]/[xtTextSecondary]. */
@Composable private fun TvFicha(pairs: List<Pair<String, String>>) {
    // Takes the label/value pairs already filtered by the caller and lays them out two per row
    // under a heading.
    Column(
        modifier = Modifier
            .padding(horizontal = TvSafe.horizontal)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            stringResource(R.string.tv_details),
            color = xtText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The card gets tvFocusable with scale 1f and an empty onClick, so pressing OK on it runs
        // nothing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusable(
                    cornerRadius = 14.dp,
                    scale = 1f,
                    strokeColor = xtTextSecondary,
                    onClick = {},
                )
                .background(xtSurface2.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Pairs are grouped in twos; for example five pairs give rows of two, two and one.
            pairs.chunked(2).forEach { row ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                ) {
                    // Each pair takes an equal weighted share of the row, so the two columns line
                    // up across rows.
                    row.forEach { (label, value) ->
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The fixed 140 dp label width keeps values starting at the same x
                            // within a column.
                            Text(
                                label,
                                color = xtTextSecondary,
                                fontSize = 15.sp,
                                modifier = Modifier.width(140.dp),
                            )
                            // Values are cut to two lines with an ellipsis, so long cast lists do
                            // not stretch the card.
                            Text(
                                value,
                                color = xtText,
                                fontSize = 15.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // A lone pair in the last row gets a matching weighted spacer, keeping it at
                    // half width instead of filling the row.
                    if (row.size < 2) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/** White frame around a control while it has the focus. */
private fun Modifier.focusFrame(): Modifier = composed {
    // composed gives each use site its own remembered focus flag, so frames on different buttons
    // do not share state.
    var focused by remember { mutableStateOf(false) }
    // hasFocus is also true when a child holds focus, so the frame stays while focus sits inside
    // the control.
    onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
}

/** One episode of the active season: number, name and length; OK plays it. */
@Composable
private fun TvEpisodeCard(ep: VodEpisode, onPlay: () -> Unit) {
    // The card is focusable and clickable through tvFocusable, and OK runs onPlay for this
    // episode.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(12.dp, 1.02f, onClick = onPlay)
            .clip(RoundedCornerShape(12.dp))
            .background(xtSurface2)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The episode number fills the tv_episode_n format above the name.
        Text(stringResource(R.string.tv_episode_n, ep.number), color = xtTextSecondary, fontSize = 14.sp)
        // Episode names are held to one line with an ellipsis so every card keeps the same height.
        Text(ep.name, color = xtText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The duration line is skipped when blank, making such cards one line shorter.
        if (ep.duration.isNotBlank()) Text(ep.duration, color = xtTextSecondary, fontSize = 13.sp)
    }
}

/** Póster del título en la cabecera, [size] dp de alto (2:3). */
@Composable
private fun PosterLike(url: String?, size: Int) {
    // Width is integer math on the height: 240 gives 160, and sizes not divisible by three round
    // down.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.height(size.dp).width((size * 2 / 3).dp).clip(RoundedCornerShape(12.dp)).background(xtSurface2),
        contentScale = ContentScale.Crop,
    )
}

/** Play button that resumes [episodeId] where it was left ("you left at m:ss"). */
@Composable
private fun ResumeButton(context: Context, episodeId: String, focusRequester: FocusRequester, onPlay: () -> Unit, modifier: Modifier) {
    // The stored position is read once per episodeId and divided by 1000 into whole seconds; it is
    // not re-read while the id stays the same.
    val at = remember(episodeId) { ResumeStore(context).positionOf(episodeId) / 1000 }
    OutlinedButton(
        onClick = onPlay,
        modifier = modifier
            .tvFocusable(cornerRadius = 12.dp, scale = 1.05f, fillColor = xtBrandAmber, strokeColor = xtBrandAmber)
            .focusRequester(focusRequester),
    ) {
        // Seconds become minutes and zero-padded seconds, for example 125 seconds shows "2:05";
        // positions of an hour or more show as minutes over 59, such as "75:10".
        Text(stringResource(R.string.tv_continue) + "  \u00B7  " + stringResource(R.string.tv_you_left_at, "%d:%02d".format(at / 60, at % 60)))
    }
}

// Watchlist / Favoritos / +: the detail model keeps one list (favourites); each icon shows and toggles it.
@Composable private fun TvWatchlistButton(model: DetailViewModel) = TvListIconButton(model, Icons.Default.Bookmark, Icons.Default.BookmarkBorder)

/**
 * Same toggle as the watchlist button, drawn with filled and outlined heart icons.
 */
@Composable private fun TvFavoritesButton(model: DetailViewModel) = TvListIconButton(model, Icons.Default.Favorite, Icons.Default.FavoriteBorder)

/**
 * Same toggle again, showing a check when listed and a plus when not.
 */
@Composable private fun ItemAddButton(model: DetailViewModel) = TvListIconButton(model, Icons.Default.Check, Icons.Default.Add)

/**
 * Each button collects isFavorite on its own, so all three recompose together when the flag
 * changes.
 */
@Composable
private fun TvListIconButton(model: DetailViewModel, on: ImageVector, off: ImageVector) {
    val listed by model.isFavorite.collectAsStateWithLifecycle()
    IconButton(
        onClick = { model.toggleFavorite() },
        modifier = Modifier
            .tvFocusable(cornerRadius = 999.dp, scale = 1.1f, fillColor = xtSurface2.copy(alpha = 0.7f), strokeColor = xtBrandAmber)
            .focusFrame(),
    ) {
        // The icon and its content description both follow the same flag, giving screen readers
        // the in-list or add-to-list wording.
        Icon(if (listed) on else off, stringResource(if (listed) R.string.tv_in_my_list else R.string.tv_my_list), tint = xtBrandAmber)
    }
}
