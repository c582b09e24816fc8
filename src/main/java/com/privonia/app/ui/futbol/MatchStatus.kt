/*
 * The three phases a match can be in: upcoming, live, ended.
 */
package com.privonia.app.ui.futbol

enum class MatchStatus { UPCOMING, LIVE, ENDED }
