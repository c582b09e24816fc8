/*
 * Copies emitted player error messages into the model's playerError value.
 */
package com.privonia.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class PlayerErrorCollector(private val model: HomeViewModel) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null emissions leave the previous error value untouched.
        if (value != null) {
            model.playerError.value = value
        }
    }
}
