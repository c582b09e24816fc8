/*
 * Delegates to the repository's refreshEntriesLoop, which can only be called inside a
 * CoroutineScope receiver.
 */
package com.privonia.data.repository

import kotlinx.coroutines.CoroutineScope

internal class EnsureInitRefreshLoop( private val repository: RangerStreamRepository ) {

    internal suspend fun CoroutineScope.run() = repository.refreshEntriesLoop()

}
