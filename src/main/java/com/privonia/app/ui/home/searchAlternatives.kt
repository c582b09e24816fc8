package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** All alternative searches in parallel. */
internal suspend fun CoroutineScope.searchAlternatives(alts: List<String>, model: HomeViewModel, colId: Int): List<Pair<List<VodItem>, Int>> =
    alts.map { q -> async { searchAlt(model, colId, q) } }.mapNotNull { it.await() }
