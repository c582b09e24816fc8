package com.privonia.data.repository

import com.privonia.domain.model.Langs

 // Orders sources by how many of their languages match [want], most first.
 class SourceRankComparator( private val want: String ) : Comparator<RangerStreamRepository.VodSource> {
     /**
      * Swapping a and b sorts by descending match count. For example, a with 0 matches and b with
      * 2 returns positive, so b comes first.
      */
     override fun compare(a: RangerStreamRepository.VodSource, b: RangerStreamRepository.VodSource): Int = compareValues(
         Langs.split(b.lang).count { Langs.matches(it, want) },
         Langs.split(a.lang).count { Langs.matches(it, want) },
     )
 }
