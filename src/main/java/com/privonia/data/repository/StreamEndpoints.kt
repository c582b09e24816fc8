package com.privonia.data.repository

import android.content.Context

/**
 * Servidor alternativo de una fuente de streams: el ajuste `<name>_endpoint` de `xt_settings`
 * (como `lamovie_endpoint` o `epg_endpoint`) sustituye el esquema y el host de sus URLs.
 */
internal object StreamEndpoints {

    /** [url] con su origen cambiado por el endpoint guardado para [name]; sin ajuste, tal cual. */
    fun url(name: String, url: String): String {
        val endpoint = runCatching {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            app.getSharedPreferences("xt_settings", Context.MODE_PRIVATE).getString("${name}_endpoint", null)
        }.getOrNull()?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: return url
        val rest = url.substringAfter("://")
        val path = rest.indexOfAny(charArrayOf('/', '?')).let { if (it < 0) "" else rest.substring(it) }
        return endpoint + path
    }
}
