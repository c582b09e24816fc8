package com.privonia.data.api

import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamLicense
import org.json.JSONObject

/** URLs y cabeceras de reproducción del portal, y la licencia de un canal en formato JSON. */
object PortalApi {

    /** Playlist HLS de un canal en el host CDN dado. */
    fun playlistUrl(host: String, playCode: String): String = "http://$host/live/$playCode/index.m3u8"

    /** Cabeceras que el CDN pide: el token de la licencia y la sesión firmada. */
    fun streamHeaders(license: StreamLicense, session: PlaySession): Map<String, String> = mapOf(
        "X-Play-Token" to license.token,
        "X-Content-Auth" to session.contentAuth,
        "X-Ranger-Id" to session.rangerId,
    )

    /** Licencia armada con los datos del canal, cuando el portal no da una. */
    fun licenseParams(license: StreamLicense): String = JSONObject()
        .put("mediaCode", license.mediaCode).put("token", license.token).put("expired", license.expiredEpochSec)
        .put("tag", license.tag).put("scheme", license.scheme).put("appId", license.appId).toString()
}
