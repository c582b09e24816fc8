package com.privonia.data.session

import com.privonia.domain.model.PlaySession

/** Firma la sesión de reproducción de un play_code. */
interface SessionSigner {
    suspend fun sessionFor(playCode: String): PlaySession
}
