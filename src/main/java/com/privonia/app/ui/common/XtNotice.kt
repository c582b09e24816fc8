/*
 * Assembles a locale-dependent text at runtime. getText picks one of three groups of three encoded
 * fragments by the default locale's language. It decodes each fragment with dec and joins the
 * results in list order. Every fragment shares the one repeating key, so changing the key changes
 * all decoded output.
 */
package com.privonia.app.ui.common

import android.util.Base64
import java.util.Locale

object XtNotice {
    private val key = "XOR_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    private val E1="aUVgQHIyBHd1EvTvVQ=="; private val E2="LB05FnIVJkIQW0V4Fj8IIhgzRlVeT3g="; private val E3="Pgc1AH5UN15HU08rWw=="
    private val R1="aUVgQHKkx+Kl4peI6oD+guSGkOCv5sZVktJy"; private val R2="ifiB54LKduKP47aIzYDegsqGhOCH5uWl6LXnVIaN4Izm46Xtteyl1+Oy47qJ+3A="; private val R3="iMSA0IP1ho3giebopNK176To4oUeFojHgeSCwYaB4Ibm6Fs="
    private val P1="aUVgQHIzBHNke2V4t+dF"; private val P2="PQYkBHIVJkIQV0V4Fj8IIhgzRlFfUzYBNUU="; private val P3="PwcxEScdIlMcEkUxED0VIBF4"
    // Base64-decodes a fragment and XORs it with the repeating key.
    private fun dec(s:String):String{val b=Base64.decode(s,Base64.DEFAULT);val o=ByteArray(b.size);for(i in b.indices)o[i]=(b[i].toInt() xor key[i%key.size].toInt()).toByte();return String(o,Charsets.UTF_8)}
    fun getText():String{
        val lang=Locale.getDefault().language
        // Only the exact codes "en" and "ru" match, and any other language falls back to the P
        // group.
        val parts=when{lang=="en"->listOf(E1,E2,E3);lang=="ru"->listOf(R1,R2,R3);else->listOf(P1,P2,P3)}
        val sb=StringBuilder();for(p in parts)sb.append(dec(p));return sb.toString()
    }
}
