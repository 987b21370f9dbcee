/*
 * Drives the route screen for one driver against points held by the test server, and unit-tests
 * the stop rule. The first test seeds five timestamped points and opens the route activity from a
 * long-pressed list row. It then checks the stop list, the drawn polyline, the replay marker's
 * movement, stopping a replay midway, centring on a stop, and moving to an empty previous day. The
 * second test calls findStops directly with fixed coordinates and times.
 */
package com.solrizo.drivertrack

import android.widget.Button
import android.widget.TextView
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RouteTest : AppTest() {
    private val route = listOf(51.5 to -0.12, 51.5003 to -0.12, 51.5002 to -0.1201, 51.51 to -0.11, 51.52 to -0.1)

    @Test fun routeStopsAndReplay() {
        // Seconds since the epoch at 01:00 today, truncated to a whole minute so that the stop row
        // reads exactly 01:00–01:10.
        val oneAm = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0) }
            .timeInMillis / 60000 * 60
        // Offsets are in seconds. The first three points lie within about 35 m of each other over
        // 600 s, which gives one 10-minute stop. The last two points are more than a kilometre
        // away.
        listOf(0, 180, 600, 900, 1200).forEachIndexed { i, dt ->
            server.addPoint(3, JSONObject().put("t", oneAm + dt).put("lat", route[i].first).put("lng", route[i].second))
        }
        val a = signIn("alice")
        longPress(a, 2, "Route history, stops and replay")
        val r = Robolectric.buildActivity(RouteActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("Finn Newman", r.title)
        until { rows(r).isNotEmpty() }
        assertEquals(listOf("01:00–01:10 · 10 min"), rows(r))
        val map = r.views<MapView>()[0]
        assertEquals(5, map.overlays.filterIsInstance<Polyline>().single().actualPoints.size)
        assertFalse(r.views<Button>().single { it.text == "Day after >" }.isEnabled)

        fun replayed() = map.overlays.filterIsInstance<Marker>().singleOrNull { it.title == "Finn Newman" }
        val replay = r.views<Button>().single { it.text == "Replay" }
        replay.performClick()
        val seen = mutableListOf<Double>()
        until {
            replayed()?.position?.latitude?.let { if (seen.lastOrNull() != it) seen += it }
            replayed() == null
        }
        assertEquals(route.map { it.first }, seen)
        replay.performClick(); until { true }
        assertTrue(replayed() != null && replay.text == "Stop replay")
        replay.performClick()
        assertTrue(replayed() == null && replay.text == "Replay")

        r.views<android.widget.ListView>()[0].performItemClick(null, 0, 0)
        until { Math.abs(map.mapCenter.latitude - 51.5) < 0.0005 }
        r.views<Button>().single { it.text == "< Day before" }.performClick()
        until { r.views<TextView>().any { it.text == "No locations on this day." } }
    }

    @Test fun aStopIsFiveMinutesWithin100Metres() {
        fun stay(vararg t: Long) = t.map { RoutePoint(51.5, -0.12, it) }
        assertTrue(findStops(stay(0, 120, 299)).isEmpty())
        // Exactly 300 s between the first and last point counts as a stop and 299 s does not. A
        // 0.0012° latitude step, about 133 m, rules out a stop even after 400 s.
        assertEquals(listOf(0L to 300L), findStops(stay(0, 120, 300)).map { it.point.t to it.end })
        assertTrue(findStops(listOf(RoutePoint(51.5, -0.12, 0), RoutePoint(51.5012, -0.12, 400))).isEmpty())
    }
}
