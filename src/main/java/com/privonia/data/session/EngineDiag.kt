package com.privonia.data.session

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.bratedex.ranger.JniHandler
import com.bratedex.ranger.NativeJni
import com.privonia.data.R
import com.privonia.domain.i18n.AppLanguage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Estado del motor de reproducción en vivo para el diagnóstico: lo que dejó el último resolve
 * (programa, play_url, tiempos, error) y los datos del equipo. Lo muestra DiagnosticsDialog y
 * viaja en cada envío de [LogShipper].
 */
object EngineDiag {
    // Campos JVM sin getter/setter: así `setX(...)` como función no choca con el setter.
    @JvmField @Volatile var lastPlayName: String? = null
    @JvmField @Volatile var lastPlayUrl: String? = null
    /** ms hasta el play_url; -1 = aún sin medir. */
    @JvmField @Volatile var playUrlMs = -1L
    /** ms hasta el primer byte; -1 = sin medir, -2 = no llegó. */
    @JvmField @Volatile var firstByteMs = -1L
    @JvmField @Volatile var lastError: String? = null
    /** Vencimiento de las entradas del SDK (epoch s; 0 = sin cargar) y su última descarga (epoch ms). */
    @JvmField @Volatile var entriesExpireSec = 0L
    @JvmField @Volatile var lastRefreshMs = 0L

    fun setFirstByteMs(ms: Long) { firstByteMs = ms }
    fun setLastError(error: String?) { lastError = error }

    /** null si la librería nativa cargó; si no, el motivo. */
    val nativeLoadError: String?
        get() = if (NativeJni.isLoaded()) null
            else NativeJni.loadError ?: AppLanguage.str(if (Build.SUPPORTED_ABIS.isEmpty()) R.string.data_err_abi_unknown else R.string.data_err_device_unsupported)

    /** Equipo TV (leanback) o de poca RAM. */
    fun isTvOrLowRam(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).let { "${it.versionName} (${it.longVersionCode})" }
    }.getOrDefault("?")

    /** Reporte legible, una línea por dato; [decoders] suma los decodificadores del equipo. */
    fun report(context: Context, decoders: Boolean = false): String {
        fun s(id: Int, vararg args: Any) = AppLanguage.str(id, *args)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val identity = context.getSharedPreferences("xt_identity", Context.MODE_PRIVATE)
        val type = when {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "TV"
            am.isLowRamDevice -> s(R.string.data_diag_type_mobile_lowram)
            else -> s(R.string.data_diag_type_mobile)
        }
        val now = System.currentTimeMillis()
        val lines = listOf(
            s(R.string.data_diag_date, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now))),
            s(R.string.data_diag_model, "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT})"),
            s(R.string.data_diag_type, type),
            s(R.string.data_diag_ram_total, mem.totalMem / (1024 * 1024)),
            s(R.string.data_diag_abis, Build.SUPPORTED_ABIS.joinToString(",")),
            s(R.string.data_diag_process, if (android.os.Process.is64Bit()) "64-bit" else "32-bit"),
            s(R.string.data_diag_identity, identity.getString("sn", null) ?: s(R.string.data_diag_missing)),
            s(R.string.data_diag_engine, nativeLoadError?.let { s(R.string.data_diag_lib_not_loaded, it) } ?: s(R.string.data_diag_lib_loaded)),
            // Colgado: hubo programa y error, y el play_url nunca llegó.
            if (lastPlayName != null && lastError != null && lastPlayUrl == null) s(R.string.data_diag_engine_hung) else s(R.string.data_diag_engine_ok),
            s(R.string.data_diag_entries_expire, if (entriesExpireSec == 0L) s(R.string.data_diag_entries_not_loaded)
                else s(R.string.data_diag_entries_expire_in, (entriesExpireSec - now / 1000) / 60)),
            s(R.string.data_diag_last_refresh, if (lastRefreshMs == 0L) s(R.string.data_diag_never)
                else SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(lastRefreshMs))),
            s(R.string.data_diag_last_sdk_event, JniHandler.lastEvent.ifBlank { s(R.string.data_diag_no_data) }),
            s(R.string.data_diag_last_jni, JniHandler.lastStatus.ifBlank { s(R.string.data_diag_no_data) }),
            s(R.string.data_diag_last_program, lastPlayName ?: s(R.string.data_diag_never)),
            s(R.string.data_diag_time_to_play_url, when {
                playUrlMs >= 0 -> "$playUrlMs ms"
                lastPlayName == null -> s(R.string.data_diag_not_run)
                else -> s(R.string.data_diag_no_response)
            }),
            s(R.string.data_diag_local_proxy, lastPlayUrl ?: s(R.string.data_diag_play_params_missing)),
            s(R.string.data_diag_first_byte, when {
                firstByteMs >= 0 -> s(R.string.data_diag_first_byte_at, firstByteMs)
                firstByteMs == -2L -> s(R.string.data_diag_first_byte_never)
                else -> s(R.string.data_diag_not_run)
            }),
            s(R.string.data_diag_last_error, lastError ?: s(R.string.data_diag_no)),
        )
        val text = lines.joinToString("\n")
        return if (!decoders) text
        else text + "\n" + runCatching { com.privonia.player.PlayerDiag.decoderLines() }.getOrDefault("")
    }
}
