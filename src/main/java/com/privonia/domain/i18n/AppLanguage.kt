package com.privonia.domain.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/**
 * The app's own language choice: "auto" follows the system, else "es", "en" or "ru". Kept in the
 * app's preferences and applied to the Application and Activity contexts, so that `getString`,
 * `stringResource` and [str] resolve in the chosen language.
 */
object AppLanguage {
    private const val PREFS = "xt_settings"
    private const val KEY = "app_language"
    private const val AUTO = "auto"

    private var app: Context? = null
    private var localized: Context? = null

    /** Remembers the Application so that [str] works from code that has no Context. */
    fun init(ctx: Context) {
        app = ctx.applicationContext ?: ctx
        localized = null
    }

    /** The saved choice: "auto", "es", "en" or "ru". */
    fun preference(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, AUTO) ?: AUTO

    fun set(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).commit()
        localized = null
    }

    /** The language in force: the saved one, or the system's under "auto". */
    fun current(ctx: Context): String =
        preference(ctx).takeIf { it != AUTO } ?: Locale.getDefault().language

    /** The configuration overrides for an Activity: the chosen locale, nothing under "auto". */
    fun overrideConfig(ctx: Context): Configuration = Configuration().apply {
        val code = preference(ctx)
        if (code != AUTO) setLocale(Locale(code))
    }

    /** [base] with the chosen locale applied; [base] itself under "auto". */
    fun wrap(base: Context): Context =
        if (preference(base) == AUTO) base else base.createConfigurationContext(
            Configuration(base.resources.configuration).apply { setLocale(Locale(preference(base))) },
        )

    /** A string in the chosen language, formatted with [args]. */
    fun str(@StringRes id: Int, vararg args: Any): String {
        val ctx = localized ?: wrap(checkNotNull(app) { "AppLanguage.init was not called" }).also { localized = it }
        return if (args.isEmpty()) ctx.getString(id) else ctx.getString(id, *args)
    }
}
