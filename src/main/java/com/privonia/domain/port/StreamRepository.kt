/*
 * Turns a live Channel or a VodPlayRequest into a playable StreamInfo, and reports the current
 * PlaySession if there is one.
 */
package com.privonia.domain.port

import com.privonia.domain.model.Channel
import com.privonia.domain.model.PlaySession
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.VodPlayRequest

interface StreamRepository {
    suspend fun resolve(channel: Channel): StreamInfo
    suspend fun resolveVod(request: VodPlayRequest): StreamInfo
    suspend fun currentSession(): PlaySession?
}
