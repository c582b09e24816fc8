package com.privonia.app.cast

/** Reanuda el vídeo en la tele. */
suspend fun epicRemoteResume(base: String) {
    // Sends "resume", whereas the SOAP variant sends "Play".
    EpicSender.control(base, "resume")
}
