package com.privonia.app.ui.tv

/** Filter kind: Sort / Genre / Country / Year / Score / Platform. */
private enum class TvFilterKind { SORT, GENRE, COUNTRY, YEAR, SCORE, PLATFORM }
