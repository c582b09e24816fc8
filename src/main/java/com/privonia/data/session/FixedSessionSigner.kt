package com.privonia.data.session

import com.privonia.domain.model.PlaySession
import javax.inject.Inject

/** Sesión fija: el CDN por defecto y un vencimiento a una hora. */
class FixedSessionSigner @Inject constructor() : SessionSigner {
    override suspend fun sessionFor(playCode: String): PlaySession =
        PlaySession("main_addr=http://cdn-a.example", playCode, System.currentTimeMillis() / 1000 + 3600)
}
