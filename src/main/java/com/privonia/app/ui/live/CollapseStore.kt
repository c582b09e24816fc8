/*
 * Keeps the ids of collapsed guide categories as strings in the "epictv_ui" preferences, which
 * LastLiveStore also uses under another key. Every read goes through collapsedIds, so nothing is
 * cached in memory.
 */
package com.privonia.app.ui.live

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Persiste las categorías del guide que el usuario colapsó. */
@Singleton
class CollapseStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs = context.getSharedPreferences("epictv_ui", Context.MODE_PRIVATE)

    fun collapsedIds(): Set<String> =
        prefs.getStringSet(KEY, emptySet()) ?: emptySet()

    fun applyDefaults() {
        val ver = prefs.getInt(KEY_VERSION, 0)
        // When the stored version is below DEFAULTS_VERSION, this replaces the whole set,
        // including any user choices. It then saves the version, so it runs only once per version.
        if (ver < DEFAULTS_VERSION) {
            prefs.edit()
                .putStringSet(KEY, setOf("0", "76187"))
                .putInt(KEY_VERSION, DEFAULTS_VERSION)
                .apply()
        }
    }

    /** Alterna un estado; devuelve el nuevo `collapsed`. */
    fun toggle(id: Long): Boolean {
        val key = id.toString()
        // Copies the set before editing, since the instance SharedPreferences returns must not be
        // changed in place.
        val set = collapsedIds().toMutableSet()
        val nowCollapsed = if (key in set) {
            set.remove(key); false
        } else {
            set.add(key); true
        }
        prefs.edit().putStringSet(KEY, set).apply()
        return nowCollapsed
    }

    fun isCollapsed(id: Long) = id.toString() in collapsedIds()

    private companion object {
        const val KEY = "collapsed_categories"
        const val KEY_VERSION = "collapsed_categories_ver"
        const val DEFAULTS_VERSION = 2
    }
}
