/*
 * Sorts decoders so those whose name starts with c2.android. or OMX.google. come before every
 * other decoder.
 */
package com.privonia.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/** Ordena primero los decoders de software (c2.android. / OMX.google.). */
internal class SoftwareFirstCodecComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int {
        val aSw = a.name.startsWith("c2.android.") ||
            a.name.startsWith("OMX.google.")
        val bSw = b.name.startsWith("c2.android.") ||
            b.name.startsWith("OMX.google.")
        // Software maps to 0 and others to 1, so software versus other gives -1, and two of the
        // same kind compare equal.
        return compareValues(if (aSw) 0 else 1, if (bSw) 0 else 1)
    }
}
