package com.privonia.app.cast

/** Reanuda la reproducción en la sesión Cast. */
fun DlnaCast.remoteForResume() { castSession?.play() }
