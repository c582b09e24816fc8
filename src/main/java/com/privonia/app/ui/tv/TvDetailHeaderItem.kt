/*
 * Renders the header column of the TV detail screen at 60% width: a title, a metadata line,
 * platform chips, a description and an audio/subtitle line. It takes data from a VodItem state and
 * a DetailInfo state, and either one may be null. Rows whose data is null or blank are skipped,
 * except the title and description, which fall back to empty text. Both states are read during
 * composition, so the header updates when either one changes.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.common.PlatformChips
import com.privonia.app.ui.detail.DetailInfo
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.seed.VodItem

internal class TvDetailHeaderItem(
    private val item: State<VodItem?>,
    private val detail: State<DetailInfo?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(0.6f)
                    .padding(horizontal = TvSafe.horizontal),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // These reads happen inside the composable, so this column recomposes whenever either
            // state's value changes.
            val it = item.value
            val d = detail.value
            Text(
                text = it?.name.orEmpty(),
                color = XtText,
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A zero or blank score is dropped along with blank fields. For example, year "2020",
            // score "0", tags "Drama" and duration "" give "2020  ·  Drama". Score "7.5" would add
            // "IMDb 7.5" after the year.
            val meta =
                listOfNotNull(
                    it?.year?.takeIf { y -> y.isNotBlank() },
                    d?.score?.takeIf { s -> s.isNotBlank() && s != "0" }?.let { s -> "IMDb $s" },
                    it?.tags?.takeIf { t -> t.isNotBlank() },
                    d?.duration?.takeIf { du -> du.isNotBlank() },
                ).joinToString("  ·  ")
            // When all four parts are missing, joinToString yields "", so no empty metadata row is
            // emitted.
            if (meta.isNotBlank()) {
                Text(meta, color = XtTextSecondary, fontSize = 17.sp)
            }
            // PlatformChips needs a non-null item, so the chips are skipped entirely until the
            // item loads.
            if (it != null) {
                PlatformChips(
                    item = it,
                    fontSize = 15.sp,
                )
            }
            // Unlike the metadata line, this Text is always emitted, showing an empty string when
            // there is no item.
            Text(
                text = it?.description.orEmpty(),
                color = XtTextSecondary,
                fontSize = 17.sp,
                lineHeight = 24.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            // stringResource is called only when the value is non-blank, so the formatted label
            // never wraps an empty value.
            val audio = d?.audio?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.tv_detail_audio, it) }
            val subs = d?.subtitles?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.tv_detail_subtitles, it) }
            // Audio and subtitles share one row separated by four spaces. If both are missing, the
            // row is omitted.
            listOfNotNull(audio, subs).joinToString("    ").let { line ->
                if (line.isNotBlank()) {
                    Text(line, color = XtTextSecondary, fontSize = 15.sp)
                }
            }
        }
    }
}
