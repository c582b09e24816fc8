/*
 * Suspends for SlbApi.fetchEntries and passes its JSONArray straight back to the caller.
 */
package com.privonia.data.repository

import com.privonia.data.api.SlbApi
import org.json.JSONArray

internal class RefreshEntriesLoopFetcher {

    internal suspend fun load(): JSONArray = SlbApi.fetchEntries()

}
