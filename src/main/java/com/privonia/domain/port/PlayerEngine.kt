/*
 * Describes the playback engine the use cases drive. play starts a resolved stream, pause, resume,
 * seekTo and stop control it, and readiness, progress, buffering, errors, tracks, volume and
 * bandwidth are published as StateFlows for observers. Several members have empty default bodies,
 * so an engine only has to implement the rest.
 */
package com.privonia.domain.port

import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.SubtitleTrack
import kotlinx.coroutines.flow.StateFlow

interface PlayerEngine {
    val videoReady: StateFlow<Boolean>
    val progress: StateFlow<PlayerProgress>
    val playbackError: StateFlow<String?>
    val selectedAudio: StateFlow<Int>
    fun selectAudioTrack(index: Int)
    val selectedSubtitle: StateFlow<Int>
    fun selectSubtitleTrack(index: Int)
    val buffering: StateFlow<Boolean>
    val subtitleCue: StateFlow<String?>
    val audioTracks: StateFlow<List<String>>
    val subtitleTracks: StateFlow<List<String>>
    val subtitleSize: StateFlow<Int>
    val volume: StateFlow<Float>
    val videoAspect: StateFlow<Float?>
    fun setVolume(value: Float)
    fun setSubtitleSize(index: Int)
    val bandwidthBps: StateFlow<Long>
    /** Indice della traccia audio multiplexata; -1 se assente. */
    fun muxAudioIndex(): Int = -1
    var seekReporter: ((Long) -> Unit)?
    var streamRevalidator: (suspend () -> Unit)?
    fun play(stream: StreamInfo)
    fun addSubtitles(playlistUrl: String, extra: List<SubtitleTrack>) {}
    fun pause()
    fun resume()
    fun stop()
    fun release()
    /**
     * Takes a channel id, the same kind of value that currentChannelId returns.
     */
    fun stopIfCurrent(channelId: String)
    fun currentChannelId(): String?
    fun currentStream(): StreamInfo? = null
    /** Passa la riproduzione a un RemoteTarget finché non si chiama takeBack. */
    fun handOff(positionMs: Long, progress: () -> PlayerProgress) {}
    fun takeBack(positionMs: Long) {}
    fun setRemote(target: RemoteTarget?) {}
    fun setSpeed(speed: Float) {}
    fun seekTo(positionMs: Long)
    var playbackTicker: ((Long, Long) -> Unit)?
    fun setSurface(surface: Any?)
    fun releaseSurface(any: Any) {}
    fun clearSurface()
    fun clearError()
}
