package com.privonia.data.repository

/** Columna del portal: identidad + clave + cabecera. */
data class Col(val id: Int, val key: String, val title: String)
