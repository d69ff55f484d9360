package com.pelraria.hybriddash.core.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.pelraria.hybriddash.core.R
import com.pelraria.hybriddash.core.VehicleRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground service che tiene viva la sessione OBD: avvia il repository, lo ferma alla
 * distruzione e mostra la notifica persistente con l'azione "Riconnetti".
 */
@AndroidEntryPoint
class ObdForegroundService : Hilt_ObdForegroundService() {

    @Inject lateinit var repository: VehicleRepository

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        scope.launch {
            if (intent?.action == ACTION_RECONNECT) repository.restart() else repository.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.launch { repository.stop() }
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        val reconnect = PendingIntent.getService(
            this, 1, Intent(this, ObdForegroundService::class.java).setAction(ACTION_RECONNECT),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_title))
            .addAction(0, getString(R.string.action_reconnect), reconnect)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "OBD_CONNECTION"
        private const val NOTIFICATION_ID = 1
        const val ACTION_RECONNECT = "com.pelraria.hybriddash.action.RECONNECT"
    }
}
