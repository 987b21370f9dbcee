/*
 * Polls the server's alerts every 30 s from the main looper for as long as a session exists and
 * turns new ones into notifications. Each tick starts at most one worker thread for fetchAlerts(),
 * guarded by polling, and reschedules itself. lastAlertId holds the position in the alert stream:
 * the first fetch only records the newest id without notifying, and later fetches ask for alerts
 * after it. A signed-out session or a 401 stops the service.
 */
package com.solrizo.drivertrack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/** While signed in, posts each new server alert as a notification. */
class MessageService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Touched only on the main thread by the tick and on the worker in its finally; a tick that
     * finds it set skips fetching but still reschedules.
     */
    private var polling = false

    /** Highest alert id seen; -1 until the first poll has noted the backlog. */
    @Volatile var lastAlertId = -1L
        private set

    private val poll = object : Runnable {
        override fun run() {
            // Checked on every tick, so signing out elsewhere ends the service at its next tick.
            if (!Api.loggedIn) { stopSelf(); return }
            if (!polling) {
                polling = true
                Thread {
                    try {
                        fetchAlerts()
                    } catch (e: AuthException) {
                        // stopSelf is posted back to the main thread instead of being called from
                        // the worker.
                        handler.post { stopSelf() }
                    } catch (e: Exception) {
                        // Try again on the next tick.
                    } finally {
                        // Reset even after a failure, so the next tick can fetch again.
                        polling = false
                    }
                }.start()
            }
            // Rescheduled whether or not a fetch started, keeping a steady 30 s rhythm.
            handler.postDelayed(this, 30000)
        }
    }

    private val manager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        // With START_STICKY the system can recreate the service in a fresh process; loading here
        // gives it the token there too.
        Api.load(this)
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        handler.post(poll)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        // Stops future ticks; a fetch thread already running can still finish and post
        // notifications.
        handler.removeCallbacks(poll)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun fetchAlerts() {
        // Before the first poll (-1) there is no "after" parameter, so the whole backlog comes
        // back.
        val arr = Api.getJson(
            "/api/alerts.php" + if (lastAlertId >= 0) "?after=$lastAlertId" else ""
        ).getJSONArray("alerts")
        val backlog = lastAlertId < 0
        if (arr.length() == 0) {
            // An empty backlog moves the id to 0, so later polls ask for alerts after 0 and notify
            // every one.
            if (backlog) lastAlertId = 0
            return
        }
        // The last element's id is taken as the highest; e.g. alerts 7, 8 and 9 make the next
        // request "?after=9".
        lastAlertId = arr.getJSONObject(arr.length() - 1).getLong("id")
        // The backlog is only noted, so alerts that existed before the first poll are never shown.
        if (backlog) return
        for (i in 0 until arr.length()) {
            val alert = arr.getJSONObject(i)
            // Using the alert id as the notification id means one alert always maps to one
            // notification slot.
            manager.notify(
                alert.getInt("id"),
                NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_location)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(alert.getString("message"))
                    .setAutoCancel(true)
                    .build()
            )
        }
    }

    companion object {
        private const val CHANNEL = "alerts"

        fun start(context: Context) {
            context.startService(Intent(context, MessageService::class.java))
        }
    }
}
