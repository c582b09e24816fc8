package com.privonia.app.cast

/**
 * Dispara el foreground service de cast con el nombre del dispositivo.
 */
internal fun DlnaCast.startCastService(device: CastDevice) {
    // Only the device name reaches the service.
    CastService.start(context, device.name)
}
