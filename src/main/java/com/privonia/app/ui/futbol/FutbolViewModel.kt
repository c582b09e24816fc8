package com.privonia.app.ui.futbol

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privonia.app.R
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.futbol.MatchEvent
import com.privonia.domain.i18n.AppLanguage
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Agenda de partidos del día, con nombre, bandera y logo por país/liga.
 */
@HiltViewModel
class FutbolViewModel @Inject constructor(
    private val source: FutbolSource,
) : ViewModel() {

    private val _state = MutableStateFlow(FutbolUiState())
    val state: StateFlow<FutbolUiState> = _state.asStateFlow()

    private var loadJob: Job? = null

    init { refresh() }

    fun refresh() {
        // Clears any previous matches and error while the load runs.
        _state.value = FutbolUiState(loading = true)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A timeout or any thrown error becomes null, which is reported as a load error. Only
            // an empty list means no matches today.
            val all = runCatching { withTimeoutOrNull(25_000) { source.loadAllMatches() } }.getOrNull()
            ensureActive()
            _state.value = when {
                all == null -> FutbolUiState(loading = false, error = AppLanguage.str(R.string.home_schedule_load_error))
                all.isEmpty() -> FutbolUiState(loading = false, error = AppLanguage.str(R.string.home_no_matches_today))
                else -> FutbolUiState(
                    loading = false,
                    matches = all.sortedWith(
                        compareBy(
                            // Terminados al final; en vivo y por comenzar en orden de hora.
                            { statusOf(it) == MatchStatus.ENDED },
                            { it.date },
                            { it.timeRaw },
                        )
                    ),
                )
            }
        }
    }

    companion object {
        private val LEAGUE_NAMES = mapOf(
            "PE" to "Perú", "BRA" to "Brasil", "COL" to "Colombia",
            "MX" to "México", "AR" to "Argentina", "ECU" to "Ecuador",
            "CHI" to "Chile", "BOL" to "Bolivia", "VEN" to "Venezuela",
            "NFL" to "NFL",
            "LIB" to "Copa Libertadores", "SUD" to "Copa Sudamericana",
            "UCL" to "Champions",
        )

        /** Liga → código de país ISO para obtener la bandera emoji. */
        private val LEAGUE_COUNTRY = mapOf(
            "PE" to "PE", "BRA" to "BR", "COL" to "CO", "MX" to "MX", "MEX" to "MX",
            "AR" to "AR", "ARG" to "AR", "ECU" to "EC", "CHI" to "CL", "BOL" to "BO",
            "VEN" to "VE", "URU" to "UY", "PAR" to "PY", "ESP" to "ES", "ES" to "ES",
            "ENG" to "GB", "ING" to "GB", "ITA" to "IT", "IT" to "IT", "GER" to "DE",
            "ALE" to "DE", "DE" to "DE", "FRA" to "FR", "FR" to "FR", "POR" to "PT",
            "HOL" to "NL", "NED" to "NL", "TUR" to "TR", "BEL" to "BE", "SAU" to "SA",
            "ARA" to "SA", "ESC" to "GB", "SCO" to "GB", "CRC" to "CR", "NFL" to "US",
            "MLS" to "US", "USA" to "US", "NBA" to "US",
        )

        /** Nombre de país (minúsculas, sin tildes) → ISO,
         *  para mostrar la bandera en las filas de partido. */
        private val COUNTRY_NAME_ISO = mapOf(
            "peru" to "PE", "brasil" to "BR", "colombia" to "CO", "mexico" to "MX",
            "argentina" to "AR", "bolivia" to "BO", "chile" to "CL", "ecuador" to "EC",
            "venezuela" to "VE", "uruguay" to "UY", "paraguay" to "PY", "costa rica" to "CR",
            "panama" to "PA", "honduras" to "HN", "guatemala" to "GT", "el salvador" to "SV",
            "estados unidos" to "US", "nfl" to "US", "nba" to "US", "usa" to "US",
            "espana" to "ES", "francia" to "FR", "italia" to "IT", "alemania" to "DE",
            "inglaterra" to "GB", "escocia" to "GB", "portugal" to "PT", "paises bajos" to "NL",
            "holanda" to "NL", "belgica" to "BE", "turquia" to "TR", "arabia saudita" to "SA",
            "grecia" to "GR", "suiza" to "CH", "austria" to "AT", "japon" to "JP",
            "canada" to "CA", "qatar" to "QA", "rusia" to "RU",
        )

        /**
         * Unknown codes are shown as they are.
         */
        fun leagueName(code: String) = LEAGUE_NAMES[code] ?: code

        /** Bandera emoji por código de liga, o null si la liga no tiene país asociado. */
        fun leagueFlag(code: String): String? =
            LEAGUE_COUNTRY[code.uppercase()]?.let { iso ->
                iso.map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")
            }

        /** Texto del badge: el país, o el nombre de la liga si no hay país. */
        fun badgeOf(match: MatchEvent): String =
            match.country.ifBlank { leagueName(match.league) }

        /**
         * Logo vectorial (drawable propio) por competición, o null si no hay.
         */
        fun leagueLogo(match: MatchEvent): Int? {
            val code = match.league.uppercase()
            val country = countryKey(match.country)
            return when {
                // Checked in order and the first hit wins. The F1 test also accepts titles that
                // start with "F1 ".
                code == "F1" || match.title.startsWith("F1 ") -> R.drawable.league_f1
                code == "UFC" || country == "ufc" -> R.drawable.league_ufc
                code == "UCL" || "champions" in country -> R.drawable.league_ucl
                code == "LIB" || "libertadores" in country -> R.drawable.league_lib
                code == "NFL" || country == "nfl" -> R.drawable.league_nfl
                code == "NBA" || country == "nba" -> R.drawable.league_nba
                else -> null
            }
        }

        /** 🎾 / 🏉 / 🥊 / 🏀 / ⚾ / ⚽ según el deporte, o null si no se reconoce. */
        fun sportEmoji(match: MatchEvent): String? {
            val key = countryKey(match.country)
            return when {
                "tenis" in key || "tennis" in key -> "🎾"
                "rugby" in key -> "🏉"
                "box" in key -> "🥊"
                "basket" in key || "basquet" in key -> "🏀"
                "beisbol" in key || "baseball" in key || "mlb" in key -> "⚾"
                "amistoso" in key || "mundial" in key || "eliminatoria" in key -> "⚽"
                else -> null
            }
        }

        /** Estado con reloj absoluto: terminado cuando vence hora + duración. */
        fun statusOf(match: MatchEvent, nowMs: Long = System.currentTimeMillis()): MatchStatus {
            val parts = match.timeRaw.split(":")
            val hour = parts.getOrNull(0)?.trim()?.toIntOrNull()
            // take(2) keeps only two digits, so "20:30h" still reads 30. A missing minute part
            // means 0.
            val min = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
            val matchTs = runCatching {
                java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).apply {
                    // Java maps an unknown zone ID to GMT instead of failing.
                    timeZone = java.util.TimeZone.getTimeZone(match.timeZone)
                }.parse(match.date)
            }.getOrNull()
            // A blank date, an unparseable date or a missing hour falls back here. isLive is
            // consulted only when the date is blank, since isLive calls back into statusOf only
            // for non-blank dates, so the two never recurse forever.
            return if (match.date.isBlank() || matchTs == null || hour == null) {
                // Con fecha no interpretable no se recurre a isLive (volvería a llamar a statusOf).
                if (match.date.isBlank() && isLive(match, nowMs)) MatchStatus.LIVE else MatchStatus.UPCOMING
            } else {
                // Start instant is midnight of the date in the match zone plus the clock time. For
                // example, "20:30" adds (20*60+30)*60,000 = 73,800,000 ms.
                val startMs = matchTs.time + (hour * 60 + min) * 60_000L
                // Sports missing from SPORT_MINUTES get 180 minutes.
                val duration = FutbolSource.SPORT_MINUTES[match.sport] ?: 180
                val elapsed = (nowMs - startMs) / 60_000.0
                when {
                    elapsed > duration -> MatchStatus.ENDED      // ya terminó (vence la duración)
                    // Counts as live from 2 minutes before the start until the duration has fully
                    // elapsed.
                    elapsed >= -2 -> MatchStatus.LIVE
                    else -> MatchStatus.UPCOMING
                }
            }
        }

        /** ¿El partido se está jugando AHORA? (calculado con la hora real de TV Box) */
        fun isLive(match: MatchEvent, nowMs: Long = System.currentTimeMillis()): Boolean {
            // Non-blank dates always defer to statusOf. The clock-only logic below applies only to
            // feeds without a date.
            if (match.date.isNotBlank()) return statusOf(match, nowMs) == MatchStatus.LIVE
            // Feeds sin fecha: umbral según deporte/competición + ventana de 12h.
            val parts = match.timeRaw.split(":")
            val hour = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return false
            val min = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
            val tz = match.timeZone
            val now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(tz))
                .apply { timeInMillis = nowMs }
            val nowMin = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
            val diff = nowMin - (hour * 60 + min)
            // Differences beyond 12 hours negative are treated as a start on the previous day. For
            // example, now 00:30 (30) and start 23:00 (1380) gives diff -1350, adjusted to 90.
            val adjusted = if (diff < -12 * 60) diff + 24 * 60 else diff
            val limit = when {
                // First matching rule wins, so a competition with a logo gets 240 minutes even if
                // its emoji is ⚽.
                leagueLogo(match) != null -> 240          // competición con logo: 4h
                sportEmoji(match)?.let { it != "⚽" } == true -> 240  // tenis/básket/rugby/beisbol
                else -> 135                               // fútbol: finaliza a las ~2h15
            }
            // Live from the start minute up to limit-1 minutes later. Before the start, or at or
            // past the limit, it is not live.
            return adjusted in 0 until limit
        }

        /**
         * NFD plus removing combining marks strips accents, so "Perú" becomes "peru", matching the
         * COUNTRY_NAME_ISO keys.
         */
        private fun countryKey(name: String): String =
            java.text.Normalizer.normalize(name.trim().lowercase(), java.text.Normalizer.Form.NFD)
                .replace("\\p{Mn}+".toRegex(), "")

        /** Bandera: emoji por código de liga (PE, BRA, NFL…), o por nombre de país
         *  (Perú, Brasil, España…) para las competiciones por país. */
        fun flagOf(match: MatchEvent): String? =
            leagueFlag(match.league)
                ?: COUNTRY_NAME_ISO[countryKey(match.country)]?.let { iso ->
                    iso.map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")
                }

        /** Hora del evento en la zona indicada → hora local del TV Box. */
        fun localTime(timeRaw: String, timeZone: String = "GMT+1"): String {
            val parts = timeRaw.split(":")
            // An hour that doesn't parse returns the input unchanged. The time is set on today's
            // date in timeZone.
            val hour = parts.getOrNull(0)?.toIntOrNull() ?: return timeRaw
            val min = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
            val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZone))
            cal.set(java.util.Calendar.HOUR_OF_DAY, hour)
            cal.set(java.util.Calendar.MINUTE, min)
            cal.set(java.util.Calendar.SECOND, 0)
            // The formatter uses the device default zone, so "20:00" in GMT+1 shows as "14:00" on
            // a GMT-5 box.
            return java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
                .format(cal.time)
        }
    }
}
