/*
 * Singleton zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.privonia.app.ui.tv

internal object NoOpAction : () -> Unit { override fun invoke() = Unit }
