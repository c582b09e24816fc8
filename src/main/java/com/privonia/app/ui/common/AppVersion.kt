/*
 * Builds a localized version label from the installed package's version name and long version
 * code, cached per Context across recompositions.
 */
package com.privonia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

@Composable
fun rememberAppVersion(): String {
    val context = LocalContext.current
    return remember(context) {
        // Any exception from the package lookup or the formatting yields the localized
        // unknown-version text instead.
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            AppLanguage.str(
                R.string.common_version_fmt,
                info.versionName.orEmpty(),
                PackageInfoCompat.getLongVersionCode(info),
            )
        }.getOrDefault(AppLanguage.str(R.string.common_version_unknown))
    }
}
