/*
 * Suspends until SlbApi.fetchEntries returns, then hands back its JSONArray unchanged.
 */
package com.privonia.data.repository

import com.privonia.data.api.SlbApi
import org.json.JSONArray

internal class FetchEntriesWithTimeoutLoader {

    internal suspend fun load(): JSONArray = SlbApi.fetchEntries()

}
