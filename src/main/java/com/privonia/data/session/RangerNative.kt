package com.privonia.data.session

import com.bratedex.ranger.NativeJni
import org.json.JSONArray
import org.json.JSONObject

/**
 * Llamadas al motor nativo de Ranger a través de [NativeJni.call]. Cada llamada devuelve
 * {"err":N,"res":"..."}; un err distinto de 0 se lanza como [IllegalStateException], salvo en los
 * avisos de reproducción (buffer, seek, operaciones del player), que no cortan nada si fallan.
 */
object RangerNative {

    private fun call(command: String, data: String): String {
        val reply = JSONObject(NativeJni.get().call(command, data))
        check(reply.optInt("err", -1) == 0) { "ranger $command: err ${reply.opt("err")}" }
        return reply.optString("res")
    }

    fun init(deviceSn: String) { call("init", JSONObject().put("sn", deviceSn).toString()) }

    fun setEntries(entries: JSONArray) { call("entries", entries.toString()) }

    fun stopProgram(id: Int, name: String) { call("stop", name) }

    /** Descriptor del programa en vivo con su licencia. */
    fun liveProgram(name: String, channelName: String, playCode: String, licJson: String): String =
        call("liveProgram", JSONObject().put("name", name).put("channel", channelName).put("playCode", playCode)
            .put("lic", licJson).toString())

    fun setPlayer(id: Int, player: String) { call("setPlayer", player) }

    fun prepareProgram(id: Int, name: String, program: String, type: String) {
        call("prepare", JSONObject().put("id", id).put("name", name).put("type", type).put("program", program).toString())
    }

    /** play_url del programa preparado; "" mientras no lo haya. */
    fun playUrl(name: String): String = call("playUrl", name)

    fun playBuffer(id: Int, positionSec: Long, bufferedSec: Long) { notify("playBuffer", "$id,$positionSec,$bufferedSec") }

    fun seek(id: Int, name: String, positionSec: Long) { notify("seek", "$name,$positionSec") }

    fun playerOperation(id: Int, operation: String, args: String) { notify("playerOperation", "$operation,$args") }

    private fun notify(catE: String, data: String) { runCatching { call(catE, data) } }
}
