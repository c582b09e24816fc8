package com.privonia.data.api

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolución de nombres con respaldo: primero el resolvedor del sistema y, si no encuentra el
 * nombre (p. ej. bloqueado por el DNS del operador), DNS sobre HTTPS en formato JSON.
 */
object DohFallbackDns : Dns {
    private const val DOH_URL = "https://cloudflare-dns.com/dns-query"

    // El propio servidor DoH se resuelve con el sistema.
    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    }

    override fun lookup(hostname: String): List<InetAddress> = try {
        Dns.SYSTEM.lookup(hostname)
    } catch (e: UnknownHostException) {
        runCatching { doh(hostname) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: throw e
    }

    /** Registros A y AAAA de [hostname] según el servidor DoH. */
    private fun doh(hostname: String): List<InetAddress> = listOf("A", "AAAA").flatMap { type ->
        val url = DOH_URL.toHttpUrl().newBuilder().addQueryParameter("name", hostname)
            .addQueryParameter("type", type).build()
        http.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build()).execute().use { resp ->
            val answers = JSONObject(resp.body?.string().orEmpty()).optJSONArray("Answer")
            // Tipo 1 = A, 28 = AAAA; los CNAME intermedios se saltan. data es una IP literal.
            (0 until (answers?.length() ?: 0)).mapNotNull { i ->
                answers!!.optJSONObject(i)?.takeIf { it.optInt("type") in setOf(1, 28) }
                    ?.let { InetAddress.getByName(it.optString("data")) }
            }
        }
    }
}
