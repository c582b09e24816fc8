package com.privonia.data.repository

import com.privonia.data.seed.SeedChannel
import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamLicense

// Convierte un canal del seed al modelo de la app.
fun SeedChannel.toDomain(): Channel = Channel(
    // Clave de play: `playCode`, o `mediaCode` si el seed no trae playCode.
    // El id combina esa clave con `number`.
    id = "${playCode.ifBlank { mediaCode }}#$number",
    number = number,
    name = name,
    logoUrl = logoUrl,
    license = StreamLicense(
        playCode = playCode.ifBlank { mediaCode },
        mediaCode = mediaCode,
        token = token,
        expiredEpochSec = expiredEpochSec,
    ),
)
