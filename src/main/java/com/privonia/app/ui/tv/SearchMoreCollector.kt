/*
 * Collects position pairs and asks the view model for the next page of "Películas" search results
 * when the first value comes within 14 of the total.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import com.privonia.app.ui.home.HomeViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class SearchMoreCollector(
    private val viewModel: HomeViewModel,
    private val submitted: MutableState<String>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (first) = value
        val (_, total) = value
        val s = viewModel.sectionSearch.value["Películas"]
        // Pages only for the submitted query, when the search has items and is neither finished
        // nor loading. For example, with a total of 40, a first value of 26 or more triggers
        // paging.
        if (
            s != null &&
            s.query == submitted.value &&
            s.items.isNotEmpty() &&
            !s.finished &&
            !s.loading &&
            first >= total - 14
        ) {
            viewModel.searchSectionMore("Películas")
        }
    }
}
