package com.privonia.player

/** Ejecuta [revalidate] tras un error del reproductor. */
internal suspend fun revalidateOnPlayerError(revalidate: suspend () -> Unit) = revalidate()
