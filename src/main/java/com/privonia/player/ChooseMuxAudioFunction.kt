package com.privonia.player

/** Decide el track de audio de un HLS muxed según los idiomas disponibles. */
internal class ChooseMuxAudioFunction(val engine: ExoPlayerEngine) : (List<String>) -> Int {
    /**
     * The caller clamps the returned index to the list range.
     */
    override fun invoke(languages: List<String>): Int = engine.chooseMuxAudio(languages)
}
