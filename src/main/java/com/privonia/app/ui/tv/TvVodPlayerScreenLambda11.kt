/*
 * Holds sixteen captured values as a Composer-taking function. When invoked, it forwards all of
 * them unchanged, plus the composer and change flags, to the top-level tvVodPlayerScreenLambda11
 * function and returns that result.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.Composer
import com.privonia.app.ui.common.VideoScale

class TvVodPlayerScreenLambda11(
    private val items: List<*>,
    private val selected: Int,
    private val onSelect: Function1<*, *>,
    private val options: List<*>,
    private val selectedOption: Int,
    private val onOptionSelect: Function1<*, *>,
    private val page: Int,
    private val onPage: Function1<*, *>,
    private val scale: VideoScale,
    private val onScale: Function1<*, *>,
    private val onBack: Function0<*>,
    private val onRetry: Function0<*>,
    private val onNext: Function0<*>,
    private val onPrevious: Function0<*>,
    private val columns: Int,
    private val rows: Int
) : Function2<Composer?, Int, Any> {
    /**
     * p1 becomes composer and p2 becomes changed. Every captured field is passed by name, so
     * reordering the constructor does not change which value reaches which parameter.
     */
    override fun invoke(p1: Composer?, p2: Int): Any {
        return tvVodPlayerScreenLambda11(
            items = items,
            selected = selected,
            onSelect = onSelect,
            options = options,
            selectedOption = selectedOption,
            onOptionSelect = onOptionSelect,
            page = page,
            onPage = onPage,
            scale = scale,
            onScale = onScale,
            onBack = onBack,
            onRetry = onRetry,
            onNext = onNext,
            onPrevious = onPrevious,
            columns = columns,
            rows = rows,
            composer = p1,
            changed = p2
        )
    }
}
