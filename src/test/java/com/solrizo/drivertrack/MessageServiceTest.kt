/*
 * Checks that the message service skips the alerts already on the server once a session exists,
 * then posts one notification for an alert added later, carrying that alert's text and small icon,
 * and stops itself after logout.
 */
package com.solrizo.drivertrack

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessageServiceTest : AppTest() {
    @Test fun newAlertsBecomeNotifications() {
        Api.login(app, "alice", "alice-secret")
        val service = Robolectric.buildService(MessageService::class.java).create().get()
        // Waiting for lastAlertId to reach 2 ensures the service has already fetched the existing
        // alerts, so the empty check below can't pass merely because no polling has happened yet.
        until { service.lastAlertId == 2L }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        assertTrue(notifications.allNotifications.isEmpty())   // the backlog
        server.addAlert("Dan Driver entered Depot")
        until { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("Dan Driver entered Depot", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_stat_location, posted.smallIcon.resId)
        Api.logout(app)
        until { shadowOf(service).isStoppedBySelf }
    }
}
