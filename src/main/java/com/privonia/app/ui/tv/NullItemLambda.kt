package com.privonia.app.ui.tv

/** Type de contenu par défaut des éléments de liste : aucun. */
fun NullItemLambda(it: Any): Nothing? = null
