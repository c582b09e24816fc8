package com.privonia.app.cast

/** Arranca el foreground service de cast para el cast EpicTV. */
internal fun DlnaCast.startEpicCastService(device: CastDevice) {
    // Same start as the regular cast; only the device name reaches the service.
    CastService.start(context, device.name)
}
