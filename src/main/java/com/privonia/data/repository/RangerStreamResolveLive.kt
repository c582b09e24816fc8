/*
 * Resolves a live channel to a playable stream URL through the native engine, on the IO
 * dispatcher. It initializes the engine, stops any previously tracked programs other than the
 * target, and fetches the channel license from SLB, falling back to the portal. It then builds the
 * program and resets the diagnostics, and under prepareMutex prepares the program and waits for a
 * play URL, re-initializing and retrying once if none arrives. The shared fields abandonedName,
 * inFlightName and lastChannelCode carry program names between calls, so a later resolve can stop
 * what an earlier one left running or failed to start.
 */
package com.privonia.data.repository

import android.util.Log
import com.bratedex.ranger.JniHandler
import com.privonia.data.R
import com.privonia.data.api.PortalApi
import com.privonia.data.api.SlbApi
import com.privonia.data.session.EngineDiag
import com.privonia.data.session.RangerNative
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.collections.emptyMap

internal suspend fun RangerStreamRepository.resolveLive(channel: Channel): StreamInfo =
    withContext(Dispatchers.IO) {
        Log.i("RangerStream", "resolve ${channel.name} (${channel.license.playCode})")
        ensureInit()
        ensureEntriesForPrepare()
        // Drops a trailing underscore, digits and "p" from the play code, so "news_720p" becomes
        // "news" while "news_hd" is kept as is.
        val name = channel.license.playCode.replace(Regex("_\\d+p$"), "")

        // Detener OTROS programas · el actual (name) se excluye.
        val stale = listOfNotNull(abandonedName, inFlightName, lastChannelCode)
            .distinct()
            .filterNot { it == name }
        // Cleared before the stops run, since stale already holds the name, so an abandoned
        // program is stopped by only one resolve.
        abandonedName = null
        stale.forEach { p ->
            try {
                RangerNative.stopProgram(0, p)
                Log.i("RangerStream", "stopProgram($p) antes de $name")
            } catch (e: Exception) {
                Log.i("RangerStream", "stopProgram($p) falló: $e")
            }
        }
        // The pause runs only when at least one stop was attempted.
        if (stale.isNotEmpty()) delay(300) // pausa tras stopProgram

        // Licencia por canal desde SLB; PortalApi sólo como fallback.
        val licJson = SlbApi.fetchLiveLicense(channel.license.mediaCode)
            ?: PortalApi.licenseParams(channel.license)
        val program = RangerNative.liveProgram(name, channel.name, channel.license.playCode, licJson)
        // Status and diagnostics are reset before the prepare, so values left by the previous
        // channel are not read as this one's.
        JniHandler.lastStatus = ""
        EngineDiag.lastPlayName = name
        EngineDiag.playUrlMs = -1L
        EngineDiag.firstByteMs = -1L
        EngineDiag.lastError = null

        // Serializar los prepares: preparar ESTE programa y esperar play_url dentro del
        // mismo lock. Si no aparece: re-init del SDK y UN reintento. Sin más vueltas.
        prepareInFlight = true
        // prepareInFlight is set outside the lock and cleared in the outer finally, so it also
        // drops back to false if waiting on the lock or preparing throws.
        val url = try {
            prepareMutex.withLock {
                inFlightName = name
                var playUrl: String? = null
                try {
                    RangerNative.setPlayer(0, "ijkplayer")
                    RangerNative.prepareProgram(0, name, program, "live")

                    playUrl = waitForPlayUrl(name)
                    if (playUrl == null) {
                        // Re-init full + UN reintento.
                        Log.i("RangerStream", "sin play_url → re-init SDK y reintento")
                        // Marks the SDK uninitialized before calling ensureInit again, and re-runs
                        // the entry setup before the single retry prepares the same program.
                        initialized = false
                        ensureInit()
                        ensureEntriesForPrepare()
                        JniHandler.lastStatus = ""
                        RangerNative.setPlayer(0, "ijkplayer")
                        RangerNative.prepareProgram(0, name, program, "live")
                        playUrl = waitForPlayUrl(name)
                    }
                    playUrl
                } finally {
                    // Sin play_url: se marca para detenerlo en el próximo resolve.
                    if (playUrl == null) abandonedName = name
                    // Runs on success, on a null URL and on exceptions, so no name stays marked in
                    // flight after the lock is released.
                    inFlightName = null
                }
            }
        } finally {
            prepareInFlight = false
        }
        // Null here means both the first attempt and the retry produced no URL.
        if (url == null) {
            EngineDiag.lastError = "sin play_url del SDK nativo (live)"
            throw playFailure(AppLanguage.str(R.string.data_err_channel_unavailable))
        }

        // Recorded only on success, so the next resolve of a different channel stops this program
        // first.
        lastChannelCode = name
        EngineDiag.lastPlayUrl = url
        Log.i("RangerStream", "play_url => $url (${EngineDiag.playUrlMs}ms)")
        StreamInfo(channelId = channel.id, playlistUrl = url, headers = emptyMap())
    }
