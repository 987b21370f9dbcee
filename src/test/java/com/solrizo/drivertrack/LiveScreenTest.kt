/*
 * Exercises AdminActivity end to end against a StandInServer: the driver list and map, search and
 * framing, per-driver actions, adding drivers, alerts, places, live trails, admin management with
 * the audit log, account settings, the update check and view-only limits. Each test signs in fresh
 * through AppTest, acts through menu ids, long-presses and the latest dialog, and waits with
 * until() for asynchronous results. Assertions cover row texts, toasts, map overlays and the
 * server's stored state.
 */
package com.solrizo.drivertrack

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

class LiveScreenTest : AppTest() {
    private fun AdminActivity.map() = views<MapView>()[0]
    /**
     * Relies on view order: the second TextView holds the status line.
     */
    private fun AdminActivity.status() = views<TextView>()[1].text.toString()
    /**
     * Builds a fresh menu by calling onCreateOptionsMenu, so titles and absent items can be read.
     */
    private fun AdminActivity.menu() = RoboMenu(this).also { onCreateOptionsMenu(it) }
    private inline fun <reified T> AdminActivity.overlays() = map().overlays.filterIsInstance<T>()
    /**
     * Counts as centred when both coordinates are within 0.001 degrees.
     */
    private fun near(map: MapView, lat: Double, lng: Double) =
        Math.abs(map.mapCenter.latitude - lat) < 0.001 && Math.abs(map.mapCenter.longitude - lng) < 0.001

    @Test fun liveDriversOnListAndMap() {
        val a = signIn("alice")
        // The leading spaces are part of the expected text.
        assertEquals("  1 online · 2 offline · 3 total", a.status())
        assertEquals(listOf(
            "Dan Driver · 30 km/h · 🔋76%⚡\nOnline · Delivering · just now",
            "Eve Walker · 🔋40%\nOffline · 2 h ago",
            "Finn Newman\nOffline · never"
        ), rows(a))
        // A zoom above 10 shows that the map has framed the drivers.
        until { a.map().zoomLevelDouble > 10 }   // framed once
        // The live screen is expected to start MessageService and to ask for the notification
        // permission.
        assertEquals(MessageService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Finn starts sharing at Dan's spot: his pin is offset east.
        server.addPoint(3, JSONObject().put("lat", 51.52).put("lng", -0.1))
        until { a.overlays<Marker>().size == 3 }
        // The expected longitude is 0.0004 east of the shared -0.1, so the two pins at the same
        // spot do not overlap.
        assertEquals(-0.0996, a.overlays<Marker>().single { it.title.startsWith("Finn") }.position.longitude, 1e-9)
        assertEquals("  2 online · 1 offline · 3 total", a.status())
        // With the server stopped, the first TextView is expected to show the connection error.
        server.stop()
        until { a.views<TextView>()[0].text == "Cannot reach the server." }
    }

    @Test fun searchFitAllAndTap() {
        val a = signIn("alice")
        // Expects matching to ignore case and the leading space.
        a.views<EditText>()[0].setText(" WALK")
        assertEquals(listOf("Eve Walker"), rows(a).map { it.substringBefore(" ·") })
        a.views<EditText>()[0].setText("")
        val list = a.views<ListView>()[0]
        list.performItemClick(null, 2, 0)
        // A driver without a position gets a toast instead of a map move.
        assertEquals("Finn Newman has no location yet. Long-press for more actions.", ShadowToast.getTextOfLatestToast())
        list.performItemClick(null, 0, 0)
        until { near(a.map(), 51.52, -0.1) }
        val fit = a.views<Button>().single { it.text == "Fit all" }
        fit.performClick()
        until { near(a.map(), 51.5075, -0.1175) }
        // Without any location there is nothing to fit.
        server.stop()
        // Rebuilds the server from stubs/seed.json with every driver's points removed, so no
        // driver has a location.
        server = StandInServer(JSONObject(File("stubs/seed.json").readText()).apply {
            val drivers = getJSONArray("drivers")
            for (i in 0 until drivers.length()) drivers.getJSONObject(i).remove("points")
        })
        // @Before ran only once, so the new server's url must be set by hand.
        Api.baseUrl = server.url
        val empty = signIn("alice")
        assertEquals("No driver has shared a location yet. The map zooms to your drivers once they tap Start sharing.",
            empty.views<TextView>()[4].text)
        empty.views<Button>().single { it.text == "Fit all" }.performClick()
        assertEquals("No driver locations yet.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun driverActions() {
        val a = signIn("alice")
        // Long-presses the first row, picks the action, types into the dialog, confirms and waits
        // for the toast.
        fun act(action: String, vararg typed: String, toast: String) {
            longPress(a, 0, action); fill(*typed); press(); untilToast(toast)
        }
        // A message of only a space is expected to be rejected.
        act("Send message / job address", " ", toast = "The message is empty.")
        act("Send message / job address", "Pick up at 5 Main St", toast = "Message sent")
        assertEquals("Pick up at 5 Main St", server.driver(1)!!.getJSONArray("messages").getString(0))
        // Driver passwords need 6 characters; admin passwords below need 8.
        act("Reset password", "abc", toast = "The password needs at least 6 characters.")
        act("Reset password", "dan-new-pass", toast = "Password changed")
        assertEquals("dan-new-pass", server.driver(1)!!.getString("password"))
        act("Force sign-out", toast = "Dan Driver signed out")
        assertFalse(server.driver(1)!!.getBoolean("signed_in"))
        act("Suspend driver", toast = "Driver suspended")
        // The row changes only after the next list refresh, so the test waits rather than
        // asserting at once.
        until { rows(a)[0].contains("\nSuspended") }
        longPress(a, 0, "Resume driver"); untilToast("Driver resumed")
        until { rows(a)[0].contains("\nOnline") }
        act("Delete driver", toast = "Driver deleted")
        until { rows(a).size == 2 }
        assertNull(server.driver(1))
    }

    @Test fun addDriver() {
        val a = signIn("alice")
        // Menu id 2 opens the add-driver dialog: name, username, password.
        fun add(vararg typed: String, toast: String) { click(a, 2); fill(*typed); press(); untilToast(toast) }
        add("", "gus", "gus-pass", toast = "Name and username are required.")
        add("Gus Green", "dan", "gus-pass", toast = "That username is taken.")
        add("Gus Green", "gus", "gus-pass", toast = "Driver added")
        until { rows(a).any { it.startsWith("Gus Green\nOffline · never") } }
    }

    @Test fun alerts() {
        val a = signIn("alice")
        // Reopens the dialog on every pass until the alerts have arrived.
        until { click(a, 6); message() != "No alerts yet." }
        assertTrue(message().indexOf("Eve Walker's battery") < message().indexOf("Dan Driver left Depot"))
        press(BUTTON_NEUTRAL)   // Clear: hidden here only
        click(a, 6); assertEquals("No alerts yet.", message())
        // Clearing hides alerts on this device only; the server still holds both.
        assertEquals(2, server.alertCount())
        server.addAlert("Finn Newman entered Depot")
        until { click(a, 6); message() != "No alerts yet." }
        // After a clear, only alerts newer than it are expected to appear.
        assertTrue(message().endsWith("\nFinn Newman entered Depot") && !message().contains("Dan"))
        press(BUTTON_NEGATIVE); press()   // Delete all, confirmed
        untilToast("Alerts deleted")
        assertEquals(0, server.alertCount())
    }

    @Test fun places() {
        val a = signIn("alice")
        // The seeded place is drawn as a single polygon.
        until { a.overlays<Polygon>().size == 1 }
        click(a, 7); choose("Depot (300 m)"); choose("Show on map")
        until { near(a.map(), 51.5, -0.12) }
        click(a, 7); press(); fill("Yard", "10"); press()
        // A radius of 10 is outside the 50 to 50000 m range.
        untilToast("The radius must be 50 to 50000 m.")
        click(a, 7); press(); fill("Yard", "200"); press()
        untilToast("Place added")
        until { a.overlays<Polygon>().size == 2 }
        click(a, 7)
        assertEquals(listOf("Depot (300 m)", "Yard (200 m)"), items())
        choose("Yard (200 m)"); choose("Delete")
        untilToast("Place deleted")
        until { a.overlays<Polygon>().size == 1 }
    }

    @Test fun liveTrails() {
        val a = signIn("alice")
        // Driver 1's earlier position is already in the trail from the first poll, so this point
        // makes two.
        server.addPoint(1, JSONObject().put("lat", 51.53).put("lng", -0.09))
        click(a, 8)
        until { a.overlays<Polyline>().any { it.actualPoints.size == 2 } }
        // The menu title flips while trails are shown.
        assertEquals("Hide live trails", a.menu().findItem(8).title)
        click(a, 8)
        until { a.overlays<Polyline>().isEmpty() }
    }

    @Test fun adminsAndAuditLog() {
        val a = signIn("sam")
        fun admins(): List<String> {
            val before = ShadowDialog.getLatestDialog()
            // The admin list loads asynchronously, so the helper waits for a new dialog instance.
            click(a, 9); until { ShadowDialog.getLatestDialog() !== before }
            return items()
        }
        assertEquals(listOf("Sam Super (sam) – you", "Alice Admin (alice)", "Victor Viewer (victor) – view-only"), admins())
        // Choosing your own row only shows a toast.
        choose("Sam Super (sam) – you"); assertEquals("That is you.", ShadowToast.getTextOfLatestToast())
        admins(); press(); fill("Hal Helper", "hal", "short"); press()
        untilToast("The password needs at least 8 characters.")
        admins(); press(); fill("Hal Helper", "hal", "hal-secret"); press()
        untilToast("Admin added")
        // Acts on the second row of the admin list.
        fun onAlice(action: String, vararg typed: String) {
            choose(admins()[1]); choose(action); fill(*typed); press()
        }
        onAlice("Reset password", "alice-new"); untilToast("Password changed")
        onAlice("Force sign-out"); untilToast("Signed out")
        onAlice("Suspend admin"); until { admins()[1] == "Alice Admin (alice) – suspended" }
        choose(admins()[1]); choose("Resume admin"); until { admins()[1] == "Alice Admin (alice)" }
        choose(admins()[1]); choose("Make view-only"); until { admins()[1] == "Alice Admin (alice) – view-only" }
        choose(admins()[1]); choose("Allow edits"); until { admins()[1] == "Alice Admin (alice)" }
        onAlice("Delete admin"); untilToast("Admin deleted")
        assertNull(server.admin(2))
        click(a, 10)
        // Waits until the audit dialog shows a message that includes the deletion.
        until { dialog().findViewById<View>(android.R.id.message) != null && message().contains("admin_delete") }
        // The latest action is expected first in the log.
        assertTrue(message().startsWith("Sam Super admin_delete Alice Admin \n"))
        assertTrue(message().contains("Sam Super admin_readonly Alice Admin on\n"))
        assertNull(a.menu().findItem(5))   // no self-deletion for super admins
    }

    @Test fun changePasswordPrivacyAndDeleteAccount() {
        val a = signIn("alice")
        click(a, 3); fill("alice-new-pass"); press(); untilToast("Password changed")
        click(a, 4)
        val browser = shadowOf(a).nextStartedActivity
        // Privacy is expected to open a browser on the server's /privacy.php.
        assertEquals(Intent.ACTION_VIEW to "${server.url}/privacy.php", browser.action to browser.dataString)
        // The old password no longer works after the change above.
        click(a, 5); fill("alice-secret"); press(); untilToast("Wrong password.")
        click(a, 5); fill("alice-new-pass"); press(); untilToast("Account deleted")
        // Deleting the account signs out locally and finishes the screen; the server is expected
        // to remove the admin and driver 1.
        assertTrue(a.isFinishing && !Api.loggedIn)
        assertNull(server.admin(2))
        assertNull(server.driver(1))
    }

    @Test fun updateCheck() {
        signIn("alice")
        // Real time for the first update check to finish; a matching version shows no toast.
        Thread.sleep(300)
        assertNull(ShadowToast.getTextOfLatestToast())
        server.version = "1.10.0"
        // A new activity runs the check again and now sees the newer version.
        Robolectric.buildActivity(AdminActivity::class.java).setup()
        untilToast("Update available: version 1.10.0. Ask your admin for the new app.")
    }

    @Test fun viewOnlyAdmin() {
        val a = signIn("victor")
        // A view-only account has no add-driver item.
        assertNull(a.menu().findItem(2))
        val list = a.views<ListView>()[0]
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        // Long-press is expected to offer only the route history.
        assertEquals(listOf("Route history, stops and replay"), items())
        click(a, 7)
        // The places dialog's positive button is hidden for view-only accounts.
        assertEquals(View.GONE, dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).visibility)
        choose("Depot (300 m)")
        assertEquals(listOf("Show on map"), items())
    }
}
