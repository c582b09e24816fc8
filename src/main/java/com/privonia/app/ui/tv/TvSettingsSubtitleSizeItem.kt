/*
 * Shows subtitle-size chips labelled by sizeOpts and forwards the picked index to setSubtitleSize.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.privonia.app.R
import com.privonia.app.ui.home.HomeViewModel

@Composable
fun LazyItemScope.TvSettingsSubtitleSizeItem(
    sizeOpts: List<String>,
    subSize: State<Int>,
    vm: HomeViewModel,
) {
    // The stored size is used directly as the chip index without clamping, so sizes and sizeOpts
    // positions must line up.
    TvSettingChips(
        label = stringResource(R.string.tv_subtitle_size),
        hint = null,
        options = sizeOpts,
        selected = subSize.value,
        firstFocus = null,
        onSelect = { vm.setSubtitleSize(it) },
    )
}
