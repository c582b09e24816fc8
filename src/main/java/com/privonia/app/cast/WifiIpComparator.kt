/*
 * Comparator keyed solely on the interface name, never on addresses or link state.
 */
package com.privonia.app.cast

import java.net.NetworkInterface
import kotlin.Comparator
import kotlin.comparisons.compareValues

// 名称以 wlan 开头的接口排在前面，其余接口之间不区分先后
private class WifiIpComparator : Comparator<NetworkInterface> {
    override fun compare(a: NetworkInterface, b: NetworkInterface): Int {
        val aW = if (a.name.startsWith("wlan")) 0 else 1
        val bW = if (b.name.startsWith("wlan")) 0 else 1
        // Ranks are 0 or 1; equal ranks return 0, so a stable sort keeps input order within each
        // group.
        return compareValues(aW, bW)
    }
}
