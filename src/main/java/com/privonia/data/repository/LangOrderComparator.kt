/*
 * Ranks language strings by whether Langs.matches accepts them for want.
 */
package com.privonia.data.repository

import com.privonia.domain.model.Langs

 // Orders languages matching [want] first.
 class LangOrderComparator( private val want: String ) : Comparator<String> {
     /**
      * Comparing b before a puts matches (true) ahead of misses; equal results return 0.
      */
     override fun compare(a: String, b: String): Int = compareValues(
         Langs.matches(b, want),
         Langs.matches(a, want),
     )
 }
