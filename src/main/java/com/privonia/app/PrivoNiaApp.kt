package com.privonia.app

import android.app.Application
import android.content.Context
import android.provider.Settings
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.privonia.app.account.AccountSession
import com.privonia.data.api.DohFallbackDns
import com.privonia.data.api.SlbApi
import com.privonia.data.session.LogRecorder
import com.privonia.data.session.LogShipper
import com.privonia.domain.i18n.AppLanguage
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import okhttp3.OkHttpClient

@HiltAndroidApp
class PrivoNiaApp : Hilt_PrivoNiaApp(), ImageLoaderFactory {

    override fun attachBaseContext(base: Context) {
        // Envuelve el contexto ANTES de onCreate para que los recursos se
        // resuelvan con el idioma elegido en la app.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        // super.onCreate() runs first so the Application base setup, including Hilt's, is done
        // before the singletons below start.
        super.onCreate()
        // Inicializa el singleton de idioma (necesita el contexto) antes de
        // que se cree cualquier pantalla.
        AppLanguage.init(this)
        // Sesión de cuenta: gate de acceso Xuper Play.
        AccountSession.init(this)
        // Android ID del dispositivo, usado por las llamadas a la API de SLB
        // para identificar el terminal.
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // getString can return null here, so a missing ID is passed on as an empty string rather
        // than null.
        SlbApi.setAndroidId(androidId.orEmpty())
        // Identidad del dispositivo usada por SlbApi.
        SlbApi.initDeviceIdentity(this)
        // Registro de logs y su envío programado.
        LogRecorder.start(this)
        LogShipper.schedule(this)
    }

    /**
     * Coil calls this once, the first time its shared loader is needed, so these caches apply
     * app-wide.
     */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCache {
                // 32 * 1024 * 1024 = 33,554,432 bytes of decoded images kept in RAM.
                MemoryCache.Builder(this)
                    .maxSizeBytes(32 * 1024 * 1024)
                    .build()
            }
            .diskCachePolicy(CachePolicy.ENABLED)
            .diskCache {
                // 250L * 1024 * 1024 = 262,144,000 bytes on disk, inside cacheDir, so the system
                // may also purge it.
                DiskCache.Builder()
                    .directory(File(cacheDir, "image_cache"))
                    .maxSizeBytes(250L * 1024 * 1024)
                    .build()
            }
            // OkHttpClient con resolución DNS con respaldo DoH.
            .okHttpClient { OkHttpClient.Builder().dns(DohFallbackDns).build() }
            .crossfade(true)
            .build()

    // Libera la caché de IMÁGENES en memoria bajo presión (niveles >=
    // TRIM_MEMORY_RUNNING_LOW = 10). Coil vuelve a pedir las carátulas si las
    // necesita.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // Only RAM is freed; the on-disk image_cache stays, so reloads come from disk when the
            // entry is still there.
            Coil.imageLoader(this).memoryCache?.clear()
        }
    }
}
