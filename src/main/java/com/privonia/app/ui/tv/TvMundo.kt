package com.privonia.app.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privonia.app.R
import com.privonia.app.ui.common.VideoScale
import com.privonia.app.ui.common.VideoSurface
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.mundo.MundoViewModel
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtBackground
import com.privonia.app.ui.theme.XtSurface2
import androidx.compose.ui.graphics.Shape
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.Channel
import com.privonia.domain.model.SearchText
import kotlinx.coroutines.delay

/**
 * Focus has to rest on one channel this long before it plays, so scrolling through rows does not
 * start a stream for every row passed.
 */
private const val MUNDO_PREVIEW_DEBOUNCE_MS = 700L

/**
 * Pantalla "Mundo" para TV: categorías a la izquierda, canales en el centro y visor a la derecha.
 *
 * La lista de canales muestra la categoría activa; con búsqueda, filtra por nombre los canales
 * de todas las categorías cargadas (sin duplicados). El visor previsualiza el canal con foco
 * usando el `HomeViewModel` compartido, y OK abre el canal a pantalla completa.
 * Selección y búsqueda viven en la raíz (rememberSaveable) sobre todo el contenido.
 */
@Composable
fun TvMundoScreen(
    onPlay: (String) -> Unit,
    goBack: () -> Unit,
    model: MundoViewModel = hiltViewModel(),
    home: HomeViewModel = hiltViewModel(),
) {
    val groups by model.groups.collectAsStateWithLifecycle()
    val currentChannel by home.currentChannel.collectAsStateWithLifecycle()
    val loading by home.loading.collectAsStateWithLifecycle()
    val videoReady by home.videoReady.collectAsStateWithLifecycle()
    val playerError by home.playerError.collectAsStateWithLifecycle()
    // Atrás: detiene la previsualización y sale.
    BackHandler { home.stopPreview(); goBack() }

    // Selección y búsqueda en la RAÍZ (sobreviven a rotación) — fuera de las columnas.
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    // indexOfFirst gives -1 when nothing is selected yet or the saved id is no longer in groups.
    // That falls back to the first category. With no groups at all, group below is null.
    val selectedGroupIndex = groups.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 } ?: 0
    // Canal con FOCO (no solo seleccionado): al enfocarlo lo previsualiza con el reproductor.
    var focusedChannel by remember { mutableStateOf<Channel?>(null) }
    // Último canal enfocado, guardado para sobrevivir a rotación/recreación; decide qué fila recibe el foco.
    var savedChannelId by rememberSaveable { mutableStateOf<String?>(null) }
    val group = groups.getOrNull(selectedGroupIndex)

    val channelFocus = remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    var focusOnGroups by remember { mutableStateOf(false) }
    var focusOnChannels by remember { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current

    // Previsualización con retardo del canal enfocado. La key es solo el id.
    LaunchedEffect(focusedChannel?.id) {
        val channel = focusedChannel ?: return@LaunchedEffect
        // A focus change within the delay cancels this coroutine before play runs, so only the
        // channel where focus stops is played. Keying on the id means a new Channel instance with
        // the same id does not restart the wait.
        delay(MUNDO_PREVIEW_DEBOUNCE_MS)
        home.play(channel)
    }

    // Al cambiar de categoría, intenta llevar el foco a la lista de canales hasta que
    // algún canal tenga foco (15 intentos cada 200 ms).
    LaunchedEffect(group?.id) {
        if (group == null) return@LaunchedEffect
        focusedChannel = null
        // This tries for up to 3 s (15 × 200 ms), because the rows of the new category may not be
        // composed yet. requestFocus throws while the requester is attached to no row, so each
        // attempt is wrapped.
        repeat(15) {
            delay(200)
            // focusedChannel is cleared above, so this exits once a channel of the new category
            // has taken focus.
            if (focusedChannel != null) return@LaunchedEffect
            runCatching { channelFocus.requestFocus() }
        }
    }

    Row(
        Modifier
            .fillMaxSize()
            .background(XtBackground)
            .padding(vertical = TvSafe.vertical),
    ) {
        // ---- Categorías (izquierda) ----
        LazyColumn(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (focusOnGroups) groupFocus else FocusRequester.Default } },
            contentPadding = PaddingValues(start = TvSafe.horizontal, end = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { TvSectionHeader(stringResource(R.string.home_tab_mundo), Modifier.padding(bottom = 10.dp)) }
            itemsIndexed(groups, key = { _, g -> g.id }) { idx, group ->
                val selected = idx == selectedGroupIndex
                TvFocusable(
                    onClick = { selectedId = group.id; focusOnGroups = false; runCatching { channelFocus.requestFocus() } },
                    shape = RoundedCornerShape(10.dp),
                    selected = selected,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.focusRequester(groupFocus) else Modifier)
                        .onFocusChanged { if (it.hasFocus) focusOnGroups = true },
                ) { foc ->
                    Text(
                        group.name, color = if (foc) Color.White else XtText, fontSize = 16.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                    )
                }
            }
        }

        // ---- Columna central: búsqueda + lista FILTRADA ----
        LazyColumn(
            modifier = Modifier
                .width(330.dp)
                .fillMaxHeight()
                .focusProperties { enter = { if (focusOnChannels) channelFocus else FocusRequester.Default } },
            state = rememberLazyListState(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Sin búsqueda: canales de la categoría activa. Con búsqueda: todas las categorías, sin repetidos.
            val filtered = if (search.isBlank()) {
                group?.channels ?: emptyList()
            } else {
                // A channel listed in several categories appears once, taken from the first
                // category that contains it.
                groups.flatMap { it.channels }
                    .distinctBy { it.id }
                    .filter { ch -> SearchText.matches(ch.name, search) }
            }
            // The fixed key keeps the text field as the same item while the results below it
            // change.
            item(key = "search") {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide()
                        runCatching { channelFocus.requestFocus() }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The message shows only for a search with no matches. An empty category with no
            // search shows an empty list.
            if (search.isNotBlank() && filtered.isEmpty()) {
                item(key = "empty") { TvEmpty(stringResource(R.string.tv_empty_channels) + " \"$search\"", Modifier.padding(16.dp)) }
            }
            // Fila que recibe el foco: la guardada si sigue en la lista, si no la primera.
            val initialId = savedChannelId?.takeIf { id -> filtered.any { it.id == id } } ?: filtered.firstOrNull()?.id
            items(filtered, key = { it.id }) { ch ->
                TvChannelItem(
                    channel = ch,
                    selected = currentChannel?.id == ch.id,
                    onClick = { onPlay(ch.id) },                          // OK → pantalla completa
                    onFocused = { focusedChannel = ch; savedChannelId = ch.id; focusOnChannels = true },   // foco → previsualiza
                    modifier = if (ch.id == initialId) Modifier.focusRequester(channelFocus) else Modifier,
                )
            }
        }

        // ---- Visor (derecha): reproductor de la previsualización ----
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp, end = TvSafe.horizontal),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // The surface is dropped while there is an error, so only the error text shows.
                if (currentChannel != null && playerError == null) {
                    VideoSurface(null, scale = VideoScale.FIT, onSurfaceReady = { home.onSurfaceReady(it) })
                }
                // Estado de carga/error del recurso.
                when {
                    playerError != null -> Text(playerError ?: "", color = XtTextSecondary, fontSize = 16.sp)
                    // The spinner stays until the player reports a ready frame, not just until
                    // loading ends.
                    currentChannel != null && (loading || !videoReady) -> CircularProgressIndicator(color = XtAccent, strokeWidth = 3.dp)
                    currentChannel == null -> Text(stringResource(R.string.tv_pick_channel), color = XtTextSecondary, fontSize = 16.sp)
                }
            }
            // This shows the focused channel's name right away, before the delay lets it play.
            // Otherwise it shows the channel playing now.
            val previewName = (focusedChannel ?: currentChannel)?.name ?: ""
            Text(previewName, color = XtText, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stringResource(R.string.tv_ok_fullscreen), color = XtTextSecondary, fontSize = 16.sp)
        }
    }
}

/** Title of a column or a section, with its item count when given. */
@Composable
internal fun TvSectionHeader(title: String, modifier: Modifier = Modifier, count: Int? = null) {
    Text(
        if (count != null) "$title ($count)" else title,
        color = XtText, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = modifier,
    )
}

/** A focusable surface: accent while focused, raised while selected; the content knows the focus. */
@Composable
internal fun TvFocusable(
    onClick: () -> Unit,
    shape: Shape,
    selected: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .tvFocusable(scaleTo = 1.03f, onClick = onClick)
            .clip(shape)
            .background(if (focused) XtAccent else if (selected) XtSurface2 else Color.Transparent),
    ) { content(focused) }
}

/** Message shown in a list with nothing to show. */
@Composable
internal fun TvEmpty(text: String, modifier: Modifier = Modifier) {
    Text(text, color = XtTextSecondary, fontSize = 16.sp, modifier = modifier)
}
