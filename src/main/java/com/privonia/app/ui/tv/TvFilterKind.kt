package com.privonia.app.ui.tv

/** Filter kind: Sort / Genre / Country / Year / Score / Platform. */
internal enum class TvFilterKind { SORT, GENRE, COUNTRY, YEAR, SCORE, PLATFORM }
