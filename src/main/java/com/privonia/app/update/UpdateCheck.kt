package com.privonia.app.update

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.privonia.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State holder for an on-demand "check for update" action.
 * Status is a string-resource id shown under the title.
 */
class UpdateCheck(
    private val scope: CoroutineScope,
    private val ctx: Context,
) {
    var status by mutableIntStateOf(R.string.settings_updates_hint)
        private set

    /**
     * Derived from status rather than kept as a separate flag, so the spinner, the button state
     * and the text can never disagree.
     */
    val checking: Boolean get() = status == R.string.settings_updates_checking

    fun check() {
        // A second tap while a check runs is ignored instead of starting a parallel check.
        if (checking) return
        status = R.string.settings_updates_checking
        scope.launch {
            val result = AppUpdater.checkNow(ctx)
            // Every outcome leaves the checking status, so checking ends whatever the result.
            status = when (result) {
                true -> R.string.settings_updates_hint
                false -> R.string.settings_updates_latest  // explicit "latest" status
                null -> R.string.settings_updates_error
            }
        }
    }
}
