package com.privonia.data.repository

import com.privonia.data.seed.VodItem
import kotlin.comparisons.compareValues

// Orden descendente por la clave de mergeNewest (lo más reciente primero).
internal class MergeNewestComparator : Comparator<VodItem> {
    /**
     * The arguments are swapped (o2 before o1) to sort newest first; equal keys compare as 0.
     */
    override fun compare(o1: VodItem, o2: VodItem): Int =
        compareValues(VodCatalog.mergeNewestKey(o2.updateTime), VodCatalog.mergeNewestKey(o1.updateTime))
}
