package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.theme.xtText

/** Cabecera de la sección Mundo dentro de una lista perezosa. */
internal val TvMundoSubfilterHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.home_tab_mundo),
        modifier = Modifier.padding(bottom = 12.dp),
        color = xtText,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
    )
}
