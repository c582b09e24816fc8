/*
 * Provides small Compose building blocks that the phone screens reuse: pill labels that can be
 * selected or stay static, a one-line search box, section headings, a round back button, a poster
 * card and a lookup from fixed catalog section titles to localized text. None of these functions
 * keeps state with remember. Selection, query text and click handlers come in as parameters and go
 * back out through callbacks, so the calling screen owns every value. Colors come from the shared
 * Xt theme values, and the accent marks selected or highlighted items.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.components.VodCard
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.seed.VodItem

/** Pastilla seleccionable de las filas de filtros, categorías y temporadas. */
@Composable
fun PhoneChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets the accent fill, its own text color and bold weight; an unselected one
    // gets the surface fill and medium weight. The modifier order is clip, background, navClick,
    // padding, so the rounded fill and the click area both cover the padding around the text.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) XtAccent else XtSurface2)
            .navClick(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color(0xFF0A0A0D) else XtText,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * Selection is plain string equality, so an item is highlighted only when it equals selected
 * exactly. If two items are equal, both are highlighted. If selected is not in items, none is.
 * Each chip reports back its own item string.
 */
@Composable
fun PhoneChipRow(items: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (item in items) PhoneChip(item, item == selected) { onSelect(item) }
    }
}

/** Campo de búsqueda de una línea con lupa y botón para borrar. */
@Composable
fun PhoneSearchField(query: String, onQueryChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    // The caller holds the query: the field only displays query and sends every edit through
    // onQueryChange.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(XtSurface2)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), tint = XtTextSecondary)
        // decorationBox draws the placeholder underneath the editable text only while query is
        // empty. It then calls inner(), which must run or the text field itself would not be
        // drawn.
        BasicTextField(
            query, onQueryChange,
            Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 14.dp),
            singleLine = true,
            textStyle = TextStyle(color = XtText, fontSize = 15.sp),
            cursorBrush = SolidColor(XtAccent),
            decorationBox = { inner ->
                if (query.isEmpty()) Text(placeholder, color = XtTextSecondary, fontSize = 15.sp, maxLines = 1)
                inner()
            },
        )
        // The clear button exists only while there is text. It clears by calling onQueryChange("")
        // rather than touching local state, so the caller's value and the field stay in step.
        if (query.isNotEmpty()) {
            IconButton(onClick = { onQueryChange("") }, modifier = Modifier.size(40.dp)) {
                Icon(Icons.Filled.Close, stringResource(R.string.phone_clear_search), Modifier.size(18.dp), tint = XtTextSecondary)
            }
        }
    }
}

/** Título de sección; "ver todo" sólo aparece cuando hay etiqueta y acción. */
@Composable
fun PhoneSectionHeader(title: String, seeAllLabel: String? = null, onSeeAll: (() -> Unit)? = null) {
    // The title takes all spare width with weight(1f), which pushes the optional "see all" link to
    // the end. The link is drawn only when both the label and the action are non-null.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = XtText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (seeAllLabel != null && onSeeAll != null) {
            Text(seeAllLabel, Modifier.clip(RoundedCornerShape(8.dp)).navClick(onSeeAll).padding(6.dp),
                color = XtAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun PhoneBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(40.dp).clip(RoundedCornerShape(50)).background(Color(0x66000000)),
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.phone_back), Modifier.size(22.dp), tint = Color.White)
    }
}

/**
 * Passes poster and onClick straight to VodCard, with no extra layout or state.
 */
@Composable
fun PhoneFavoriteCard(poster: VodItem, onClick: () -> Unit) = VodCard(poster, onClick)

/** Etiqueta pequeña de la línea de datos del detalle ("13+", "HD"). */
@Composable
fun PhoneMetaChip(text: String, highlighted: Boolean = false) {
    // It has no click handler and only shows text. highlighted swaps the surface fill for the
    // accent and changes the text color, as PhoneChip does.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(6.dp))
            .background(if (highlighted) XtAccent else XtSurface2)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (highlighted) Color(0xFF0A0A0D) else XtText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Nombre visible de una sección VOD; las claves fijas del catálogo se traducen. */
@Composable
fun phoneSectionLabel(title: String): String = when (title) {
    "Destacados" -> stringResource(R.string.phone_section_featured)
    "Películas" -> stringResource(R.string.phone_section_movies)
    "Series" -> stringResource(R.string.phone_section_series)
    "Kids" -> stringResource(R.string.phone_section_kids)
    "Anime" -> stringResource(R.string.phone_section_anime)
    "Explorar" -> stringResource(R.string.phone_section_explore)
    "Favoritos" -> stringResource(R.string.phone_section_favorites)
    "Adultos" -> stringResource(R.string.phone_section_adults)
    else -> title
}
