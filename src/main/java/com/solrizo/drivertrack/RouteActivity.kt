/*
 * Shows one driver's route for a single day, with its stops and a replay. load() fetches the day's
 * points on a worker thread and hands them to show() on the UI thread, which stores them, derives
 * the stops, and redraws the polyline, stop markers, info line and stop list. The day buttons
 * shift the shared Calendar and reload. Replay moves a marker along points with a self-posting
 * Runnable, and stopReplay() runs before every reload and on pause because that Runnable reads
 * points by index.
 */
package com.solrizo.drivertrack

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** One location of a driver's route; [t] in epoch seconds. */
class RoutePoint(val lat: Double, val lng: Double, val t: Long) {
    /**
     * A new GeoPoint is built on every access.
     */
    val geo get() = GeoPoint(lat, lng)
}

/** A stay at [point] from its time until [end]. */
class Stop(val point: RoutePoint, val end: Long)

/** Stays within about 100 m that last 5 minutes or more, in time order. */
fun findStops(points: List<RoutePoint>): List<Stop> {
    val stops = mutableListOf<Stop>()
    var i = 0
    /**
     * Each pass anchors at points[i] and grows a window of later points within 100 m of that
     * anchor; a window spanning at least 300 s becomes one stop and the scan resumes after it,
     * otherwise the anchor moves one point on.
     */
    while (i < points.size) {
        var j = i + 1
        // Distances are measured from the anchor, not between neighbours; e.g. points at t = 0,
        // 120 and 400 s all within 100 m, then a far one, give j = 3 and a stop from 0 to 400.
        while (j < points.size && points[i].geo.distanceToAsDouble(points[j].geo) <= 100) j++
        if (points[j - 1].t - points[i].t >= 300) {
            // j - 1 is at least i, so a single point yields a span of 0 and no stop.
            stops += Stop(points[i], points[j - 1].t)
            i = j
        } else i++
    }
    return stops
}

class RouteActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var map: MapView
    private lateinit var dayView: TextView
    private lateinit var infoView: TextView
    private lateinit var stopList: ListView
    private lateinit var nextButton: Button
    private lateinit var replayButton: Button

    /**
     * Stays 0 when the intent carries no "driverId" extra.
     */
    private var driverId = 0
    /**
     * Starts on the current day; only the day buttons change it.
     */
    private val day = Calendar.getInstance()
    private var points: List<RoutePoint> = emptyList()
    private var stops: List<Stop> = emptyList()
    private var replayMarker: Marker? = null
    /**
     * Index of the next point the replay marker moves to.
     */
    private var replayIndex = 0

    private val replayStep = object : Runnable {
        override fun run() {
            // A null marker means replay was stopped, so a step that was already queued ends here.
            val marker = replayMarker ?: return
            if (replayIndex >= points.size) { stopReplay(); return }
            marker.position = points[replayIndex++].geo
            map.invalidate()
            // One point every 300 ms; a 200-point day replays in about a minute.
            handler.postDelayed(this, 300)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        driverId = intent.getIntExtra("driverId", 0)
        title = intent.getStringExtra("driverName")

        val before = Button(this).apply {
            text = "< Day before"
            // Calendar.add rolls over month and year boundaries before load() refetches.
            setOnClickListener { day.add(Calendar.DAY_OF_YEAR, -1); load() }
        }
        dayView = TextView(this).apply { gravity = Gravity.CENTER }
        nextButton = Button(this).apply {
            text = "Day after >"
            setOnClickListener { day.add(Calendar.DAY_OF_YEAR, 1); load() }
        }
        replayButton = Button(this).apply {
            text = "Replay"
            // A non-null replayMarker doubles as the "replaying" state.
            setOnClickListener { if (replayMarker != null) stopReplay() else startReplay() }
        }
        val dayBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(before)
            // Weight 1 with zero width lets the date label take all the width the two buttons
            // leave.
            addView(dayView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(nextButton)
        }
        infoView = TextView(this)
        map = MapView(this).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setMaxZoomLevel(18.0)
            controller.setZoom(3.0)
        }
        stopList = ListView(this)
        // position indexes stops directly; show() builds the adapter from that same list, so the
        // two stay aligned.
        stopList.setOnItemClickListener { _, _, position, _ ->
            map.controller.setZoom(17.0)
            map.controller.animateTo(stops[position].point.geo)
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(dayBar)
        root.addView(replayButton)
        root.addView(infoView)
        // Map and stop list share the leftover height 3:2.
        root.addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f))
        root.addView(stopList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f))
        root.addView(creditView(this))
        setContentView(root)
        padForSystemBars(root)
        load()
    }

    /**
     * Formats epoch seconds in the device's time zone.
     */
    private fun time(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t * 1000))

    /**
     * e.g. a stay from 09:00 to 09:12 reads "09:00–09:12 · 12 min"; minutes are rounded down.
     */
    private fun label(stop: Stop) =
        "${time(stop.point.t)}–${time(stop.end)} · ${(stop.end - stop.point.t) / 60} min"

    @SuppressLint("SetTextI18n")
    private fun load() {
        // Runs first, because show() will replace the points the replay steps through.
        stopReplay()
        // Locale.US keeps the digits ASCII in the date sent to the server and in the comparison
        // below.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = format.format(day.time)
        dayView.text = date
        // No day after today.
        nextButton.isEnabled = date < format.format(Date())
        infoView.text = "Loading…"
        // The request runs on a worker thread; every UI update goes back through runOnUiThread.
        Thread {
            try {
                val arr = Api.getJson("/api/history.php?id=$driverId&date=$date")
                    .getJSONArray("points")
                val loaded = (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    RoutePoint(p.getDouble("lat"), p.getDouble("lng"), p.getLong("t"))
                }
                runOnUiThread { show(loaded) }
            } catch (e: AuthException) {
                // Called from the worker thread because logout sends its own request, then the
                // login screen replaces this one.
                Api.logout(applicationContext)
                runOnUiThread {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread { infoView.text = "Cannot reach the server." }
            }
        }.start()
    }

    @SuppressLint("SetTextI18n")
    private fun show(loaded: List<RoutePoint>) {
        points = loaded
        stops = findStops(loaded)
        // Drops the previous day's route, markers and any replay marker before drawing the new
        // day.
        map.overlays.clear()
        infoView.text = if (loaded.isEmpty()) "No locations on this day."
        else "${loaded.size} locations · ${stops.size} stops. Tap a stop to find it."
        if (loaded.isNotEmpty()) {
            val route = loaded.map { it.geo }
            map.overlays.add(Polyline(map).apply {
                setPoints(route)
                outlinePaint.color = 0xFF2563EB.toInt()
                outlinePaint.strokeWidth = 6f
            })
            stops.forEach { stop ->
                map.overlays.add(Marker(map).apply {
                    position = stop.point.geo
                    title = label(stop)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                })
            }
            // One point makes a bounding box with no area, so a fixed zoom of 15 centred on it is
            // used instead.
            if (route.size == 1) {
                map.controller.setZoom(15.0); map.controller.setCenter(route[0])
            } else map.post {
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(route).increaseByScale(1.4f), false)
            }
        }
        map.invalidate()
        // Replaced on every show(), so an empty day leaves an empty list.
        stopList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stops.map { label(it) })
    }

    private fun startReplay() {
        // With no points there is nothing to replay, and the button label stays "Replay".
        if (points.isEmpty()) return
        replayMarker = Marker(map).apply {
            title = this@RouteActivity.title.toString()
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // The marker joins the overlays while the route stays drawn under it.
            map.overlays.add(this)
        }
        // Each replay starts again from the first point.
        replayIndex = 0
        replayButton.text = "Stop replay"
        handler.post(replayStep)
    }

    private fun stopReplay() {
        handler.removeCallbacks(replayStep)
        // Removing the marker and clearing the field make any replay step that is still queued
        // return at once.
        replayMarker?.let { map.overlays.remove(it); map.invalidate() }
        replayMarker = null
        replayButton.text = "Replay"
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Replay stops whenever the screen leaves the foreground and starts again only from the
        // button.
        stopReplay()
        map.onPause()
    }
}
