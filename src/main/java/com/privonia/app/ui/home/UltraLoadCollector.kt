/*
 * Each emitted true calls ultraCatalog.load again, and false emissions are ignored.
 */
package com.privonia.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class UltraLoadCollector(private val model: HomeViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.ultraCatalog.load()
    }
}
