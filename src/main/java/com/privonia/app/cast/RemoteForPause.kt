package com.privonia.app.cast

/** Pausa el vídeo en la sesión Cast. */
fun DlnaCast.remoteForPause() { castSession?.pause() }
