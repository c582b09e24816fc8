package com.privonia.app.cast

/** Reanuda la reproducción del vídeo actual. */
fun DlnaCast.remoteForResumeSoap(device: CastDevice) {
    // Speed 1 requests normal rate; any failure is silently discarded.
    runCatching { soap(device, "Play", "<Speed>1</Speed>") }
}
