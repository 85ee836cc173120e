/*
 * Runs as the foreground service that Hub starts while any link is active, showing an ongoing
 * low-importance notification with open and disconnect actions. While it lives, a main-thread
 * heartbeat calls Hub.current.pulse every 3000 ms. A start carrying the stop action, or any start
 * while no Hub exists, stops links through the Hub and stops the service. onDestroy cancels the
 * heartbeat and removes the notification.
 */
package iq.horizon.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class MeshService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself, so it runs until onDestroy; pulse does nothing unless the Hub is running and
     * not disposed.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            Hub.current?.pulse()
            handler.postDelayed(this, 3000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("nearby", "شبكة هورايزن", NotificationManager.IMPORTANCE_LOW)
        )
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking
        // another.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request code 1 keeps this apart from the open intent; the action is handled in
        // onStartCommand.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, MeshService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "nearby")
            .setSmallIcon(R.drawable.orbit)
            .setContentTitle("HORIZON · الشبكة المحلية")
            .setContentText("الاتصال شغّال بالخلفية. اضغطي للرجوع.")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "قطع الاتصال", stop).build())
            .build()
        // Called in onCreate so foreground status follows promptly after Hub's
        // startForegroundService.
        startForeground(320, notification)
        handler.post(heartbeat)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no Hub there is nothing to keep alive, so the service stops itself as well.
        if (intent?.action == ACTION_STOP || Hub.current == null) {
            Hub.current?.stopFromNotification()
            stopSelf(startId)
        }
        // Not recreated after the process is killed; only Hub.refresh starts it.
        return START_NOT_STICKY
    }
    override fun onDestroy() {
        // A null token removes the pending heartbeat too.
        handler.removeCallbacksAndMessages(null)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
    private companion object {
        const val ACTION_STOP = "iq.horizon.mesh.DISCONNECT"
    }
}
