package com.privonia.data.repository

import java.util.Locale
import kotlin.math.abs

/**
 * Recale une piste de sous-titres sur une piste de référence bien calée sur l'audio.
 *
 * Les deux pistes sont supposées contenir la même séquence de dialogues, simplement
 * décalée par morceaux. On retrouve ces « blocs de même décalage » dans la référence,
 * et on décale chaque cue pour qu'il tombe dessus.
 *
 * On regarde l'alignement sur une fenêtre coulissante (pas = 60 s, taille = 180 s) :
 *  - déterminer le meilleur décalage sur la fenêtre,
 *  - retenir ce décalage comme candidat s'il recouvre au moins 40% de la durée des
 *    cues de la fenêtre,
 *  - attribuer ensuite à chaque cue l'un des décalages candidats, avec un coût
 *    à chaque changement de décalage.
 */
object SubSync {

    class Cue(val startMs: Long, val endMs: Long, val text: String)

    /** SRT de [srt] calé sur [referenceSrt], ou null si le calage n'est pas fiable. */
    fun alignedSrt(referenceSrt: String, srt: String): String? {
        val ref = parse(referenceSrt).filterNot { isSoundOnly(it.text) }
        val cues = parse(srt)
        // En dessous, il y a trop peu de dialogues pour retrouver un bloc commun :
        // mieux vaut afficher tel quel que caler sur du vent.
        if (ref.size < 20 || cues.size < 20) return null
        val shifts = align(ref, cues) ?: return null
        return toSrt(cues, shifts)
    }

    // ==================================================================
    //  Calage
    // ==================================================================

    private const val STEP = 100L                  // granularité du décalage (ms)
    private const val WINDOW = 180_000L            // largeur de la fenêtre glissante
    private const val HOP = 60_000L                // pas de la fenêtre
    private const val MAX_SHIFT = 40_000L          // décalage max testé
    private const val MIN_RUN = 8                  // un bloc fiable fait au moins 8 cues
    private const val SWITCH_COST = 50L            // coût d'un saut de décalage

    /**
     * Counts covered reference steps under the shifted cue, with both ends inclusive. Example: cue
     * 1000–1450 ms and shift 0 give from=10 and to=15, so steps 10 to 14 are checked, for at most
     * 5. Positions past either end of the timeline are clamped.
     */
    private fun alignScore(steps: Int, prefix: IntArray, cue: Cue, shift: Long): Int {
        val from = ((cue.startMs + shift) / STEP).toInt().coerceIn(0, steps)
        val to = ((cue.endMs + shift) / STEP + 1).toInt().coerceIn(0, steps)
        return if (to > from) prefix[to] - prefix[from] else 0
    }

    /**
     * This is the best score a cue can reach, so cue 1000–1450 gives 14-10+1 = 5.
     */
    private fun alignLength(cue: Cue): Int =
        (cue.endMs / STEP - cue.startMs / STEP + 1).toInt()

    /** Décalage (ms) à appliquer à chaque cue, ou null si le calage n'est pas fiable. */
    fun align(ref: List<Cue>, cues: List<Cue>): LongArray? {
        val duration = maxOf(ref.maxOf { it.endMs }, cues.maxOf { it.endMs })
        // The extra MAX_SHIFT keeps cues shifted forward by up to 40 s inside the timeline.
        val steps = ((duration + MAX_SHIFT) / STEP + 2).toInt()
        // prefix[t+1]-prefix[t] = 1 si un dialogue de référence couvre l'instant t.
        val prefix = IntArray(steps + 1)

        val covered = BooleanArray(steps)
        for (c in ref) {
            val from = (c.startMs / STEP).toInt()
            val to = (c.endMs / STEP).toInt().coerceAtMost(steps - 1)
            if (from <= to) for (t in from..to) covered[t] = true
        }
        for (t in 0 until steps) prefix[t + 1] = prefix[t] + if (covered[t]) 1 else 0

        val candidates = sortedSetOf(0L)
        val lastEnd = cues.maxOf { it.endMs }
        var windowStart = 0L
        while (windowStart < lastEnd) {
            val window = cues.filter {
                it.startMs >= windowStart && it.startMs < windowStart + WINDOW
            }
            if (window.size >= MIN_RUN) {
                var bestScore = -1
                var bestShift = 0L
                for (shift in -MAX_SHIFT..MAX_SHIFT step STEP) {
                    var score = 0
                    for (c in window) score += alignScore(steps, prefix, c, shift)
                    // Shifts are tried from the most negative upward. A tie goes to the shift
                    // closer to zero.
                    if (score > bestScore || (score == bestScore && abs(shift) < abs(bestShift))) {
                        bestScore = score
                        bestShift = shift
                    }
                }
                val windowLength = window.sumOf { alignLength(it) }
                // Example: window cues that span 500 steps need a best score of at least 200.
                if (bestScore.toDouble() >= 0.40 * windowLength) {
                    candidates += bestShift
                }
            }
            windowStart += HOP
        }
        // The set always holds 0 and drops duplicates, so a size of 1 means no window found a
        // usable non-zero shift.
        if (candidates.size == 1) return null

        // Programmation dynamique : chaque cue choisit un décalage candidat,
        // chaque changement de décalage coûte SWITCH_COST.
        val values = candidates.toLongArray()
        val n = cues.size
        // Both lists must be non-empty here, or maxOf and cues[0] throw. alignedSrt only calls
        // this with at least 20 cues on each side.
        var dp = LongArray(values.size) { alignScore(steps, prefix, cues[0], values[it]).toLong() }
        val back = Array(n) { IntArray(values.size) }
        for (i in 1 until n) {
            val bestPrev = dp.indices.maxBy { dp[it] }
            val next = LongArray(values.size)
            for (k in values.indices) {
                val stay = dp[k]
                // A switch always comes from the best previous value. SWITCH_COST = 50 steps, so
                // switching must gain about 5 s of coverage.
                val switch = dp[bestPrev] - SWITCH_COST
                // On a tie the cue keeps the current shift.
                back[i][k] = if (stay >= switch) k else bestPrev
                next[k] = maxOf(stay, switch) + alignScore(steps, prefix, cues[i], values[k])
            }
            dp = next
        }

        val path = IntArray(n)
        path[n - 1] = dp.indices.maxBy { dp[it] }
        // back[0] is never read, because the first cue has no predecessor.
        for (i in n - 1 downTo 1) path[i - 1] = back[i][path[i]]
        val result = LongArray(n) { values[path[it]] }

        // Les blocs trop courts prennent le décalage de leur voisin.
        var runStart = 0
        while (runStart < n) {
            var runEnd = runStart
            while (runEnd < n && result[runEnd] == result[runStart]) runEnd++
            if (runEnd - runStart < MIN_RUN) {
                // A short run takes the shift of the run before it. Only the first run takes the
                // shift of the run after it.
                val neighbor =
                    if (runStart > 0) result[runStart - 1]
                    else if (runEnd < n) result[runEnd]
                    else result[runStart]
                for (i in runStart until runEnd) result[i] = neighbor
            }
            runStart = runEnd
        }

        val total = cues.sumOf { alignLength(it) }
        val baseline = cues.sumOf { alignScore(steps, prefix, it, 0L) }
        val alignedScore = cues.indices.sumOf { i -> alignScore(steps, prefix, cues[i], result[i]) }
        val hasShift = result.any { it != 0L }
        // Example: with total = 10000 steps, the shifted cues must cover at least 5000 steps, and
        // at least 1000 more than with no shift.
        if (!hasShift || alignedScore < 0.5 * total || alignedScore - baseline < 0.10 * total) return null
        return result
    }

    // ==================================================================
    //  SRT
    // ==================================================================

    fun parse(text: String): List<Cue> {
        val result = mutableListOf<Cue>()
        val body = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val times = Regex("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[,.](\\d+)\\s*-->\\s*(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[,.](\\d+)[^\\n]*")
        val matches = times.findAll(body).toList()
        for ((n, m) in matches.withIndex()) {
            val (sh, sm, ss, sf, eh, em, es, ef) = m.destructured
            fun ms(h: String, mi: String, s: String, f: String) =
                h.toLong() * 3_600_000 + mi.toLong() * 60_000 + s.toLong() * 1000 +
                    f.padEnd(3, '0').take(3).toLong()
            val textStart = m.range.last + 1
            val textEnd = matches.getOrNull(n + 1)?.range?.first ?: body.length
            val rawLines = body.substring(textStart, textEnd).lines().map { it.trim() }
            val lines = rawLines.filter { it.isNotEmpty() }
            // Numéro de l'entrée suivante capturé en fin de bloc.
            val isLastBlock = n + 1 == matches.size
            // A trailing line of only digits is the next entry's index. The last block has no next
            // entry, so its digits are kept as text.
            val cleanedLines = if (!isLastBlock && lines.lastOrNull()?.all { it.isDigit() } == true)
                lines.dropLast(1) else lines
            // Cues with no text are skipped, so they are not renumbered or written out.
            if (cleanedLines.isNotEmpty()) {
                result += Cue(ms(sh, sm, ss, sf), ms(eh, em, es, ef), cleanedLines.joinToString("\n"))
            }
        }
        return result
    }

    private fun isSoundOnly(text: String): Boolean {
        // Only the first line is checked, after markup tags are stripped.
        val plain = text.lineSequence().first().trim().replace(Regex("<[^>]*>"), "")
        return plain.startsWith("[") || plain.startsWith("(") || plain.startsWith("♪")
    }

    private fun toSrtTimestamp(ms: Long): String {
        // A negative shift can move a cue before zero, so the time is clamped.
        val c = ms.coerceAtLeast(0)
        return "%02d:%02d:%02d,%03d".format(
            Locale.ROOT, c / 3_600_000, (c / 60_000) % 60, (c / 1000) % 60, c % 1000,
        )
    }

    private fun toSrt(cues: List<Cue>, shifts: LongArray): String = buildString {
        cues.forEachIndexed { i, cue ->
            append(i + 1).append('\n')
            append(toSrtTimestamp(cue.startMs + shifts[i])).append(" --> ")
                .append(toSrtTimestamp(cue.endMs + shifts[i])).append('\n')
            append(cue.text).append("\n\n")
        }
    }
}
