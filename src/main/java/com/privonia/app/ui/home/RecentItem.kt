package com.privonia.app.ui.home

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

/** Item reciente del home: canal en vivo o contenido, con su tipo para el chip. */
data class RecentItem(
    val id: String,
    val kind: RecentKind,
    val name: String,
    val number: Int,
    val imageUrl: String?,
) {
    /**
     * Live items never show an episode label, whatever number holds; zero or negative numbers show
     * the bare name.
     */
    val isLive: Boolean
        get() = kind == RecentKind.LIVE

    /** Fuera de vivo y con número positivo, el nombre lleva el episodio. */
    val label: String
        get() =
            if (!isLive && number > 0) AppLanguage.str(R.string.home_name_episode, name, number) else name
}
