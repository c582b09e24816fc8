/*
 * Holds the chosen UI scale as an index into OPTIONS, shared through a StateFlow and saved in
 * SharedPreferences. An index of -1 means the value is not loaded yet.
 */
package com.privonia.app.ui.tv

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object TvUiScale {
    private const val KEY = "tv_ui_scale"
    val OPTIONS = listOf(1f, 0.9f, 0.8f, 0.7f)
    private val _index = MutableStateFlow(-1)
    val index: StateFlow<Int> = _index

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        // Only the first load reads storage. Stored values out of range are clamped, so a missing
        // key gives index 0, which is scale 1f.
        if (_index.value < 0) {
            _index.value = prefs(ctx).getInt(KEY, 0).coerceIn(OPTIONS.indices)
        }
    }

    fun set(ctx: Context, position: Int) {
        val p = position.coerceIn(OPTIONS.indices)
        prefs(ctx).edit().putInt(KEY, p).apply()
        _index.value = p
    }
}
