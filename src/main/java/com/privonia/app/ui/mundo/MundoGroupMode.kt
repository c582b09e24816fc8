package com.privonia.app.ui.mundo

/** Criterio de agrupación de los canales de "Mundo". */
enum class MundoGroupMode { PAIS, GENERO }
