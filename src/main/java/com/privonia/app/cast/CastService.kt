/*
 * Foreground service kept running while casting. start() launches it with the device name. Each
 * normal onStartCommand creates the channel on API 26+ and builds an ongoing notification titled
 * with that name, with a stop action and, when a launch intent exists, a tap that opens the app.
 * It then promotes itself to foreground, with the media-playback type on API 29+. The stop action
 * calls DlnaCast.end() and stops the service, while stop() only stops the service. Both paths
 * return START_NOT_STICKY, so the system does not restart the service after killing it.
 */
package com.privonia.app.cast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage.str
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Servicio en primer plano mientras se envía a un televisor: mantiene viva la app con su
 * notificación (abre la app; "Dejar de transmitir" llama a [DlnaCast.end]).
 */
@AndroidEntryPoint(Service::class)
class CastService : Hilt_CastService() {
    @Inject lateinit var cast: DlnaCast

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked first, so a stop request ends the cast and never posts a new notification.
        if (intent?.action == ACTION_STOP) {
            cast.end()
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same id does not duplicate it, so
        // repeating this on each start is harmless.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            NotificationChannel(CHANNEL, str(R.string.cast_notif_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // Request code 1 keeps this PendingIntent distinct from the content intent, which uses 0.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, CastService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_cast_notif)
            .setContentTitle(str(R.string.cast_notif_title_fmt, intent?.getStringExtra(EXTRA_NAME).orEmpty()))
            .setContentText(str(R.string.cast_notif_text))
            .setOngoing(true)
            .addAction(0, str(R.string.cast_stop), stop)
        // The launch intent may be null, in which case tapping the notification opens nothing.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, builder.build())
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "cast"
        private const val NOTIFICATION_ID = 47
        private const val EXTRA_NAME = "name"
        private const val ACTION_STOP = "com.privonia.app.cast.STOP"

        fun start(context: Context, deviceName: String) {
            // Starting as a foreground service obliges the service to call startForeground soon,
            // which each non-stop onStartCommand does.
            ContextCompat.startForegroundService(
                context, Intent(context, CastService::class.java).putExtra(EXTRA_NAME, deviceName),
            )
        }

        fun stop(context: Context) {
            // Stops the service without calling DlnaCast.end(), unlike the notification's stop
            // action.
            context.stopService(Intent(context, CastService::class.java))
        }
    }
}
