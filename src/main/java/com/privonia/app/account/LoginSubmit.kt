package com.privonia.app.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Submits the sign‑in form. After 4s without a result it sets [slowState]; on any
 * result (success or failure) it clears the slow flag and the loading state, and
 * shows the error message on failure.
 */
internal suspend fun CoroutineScope.loginSubmit(
    userState: MutableState<String>,
    passState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    slowState: MutableState<Boolean>
) {
    // Runs concurrently with login; a result within 4000 ms means the flag is never set.
    val slowJob = launch {
        delay(4000L)
        slowState.value = true
    }
    val result = AccountSession.login(userState.value, passState.value)
    // Cancelled before clearing so a late timer cannot set the slow flag again.
    slowJob.cancel()
    slowState.value = false
    loadingState.value = false
    if (result is AccountSession.LoginResult.Error) {
        errorState.value = result.message
    }
}
