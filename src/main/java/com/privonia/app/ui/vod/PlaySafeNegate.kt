package com.privonia.app.ui.vod

/** Predicado usado por playSafe: niega el valor recibido. */
internal val playSafeNegate: suspend (Boolean) -> Boolean = { !it }
