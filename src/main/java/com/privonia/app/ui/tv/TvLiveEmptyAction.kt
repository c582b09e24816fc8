/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.privonia.app.ui.tv

private object TvLiveEmptyAction : Function0<Unit> {
    override fun invoke() {
    }
}
