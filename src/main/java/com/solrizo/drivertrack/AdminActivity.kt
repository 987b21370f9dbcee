/*
 * Shows an administrator a live map and list of drivers, refreshed every five seconds from the
 * server, and offers dialogs to manage drivers, admins, places and alerts. A repeating Runnable on
 * the main-thread handler starts a background fetch. It stores the result in drivers, and
 * showDrivers rebuilds the map overlays, the status line, the tip and the list rows from it. Each
 * management dialog sends its request through manage, which on success cancels the pending tick
 * and polls again at once. Alerts gathered during polling go into a capped, newest-first list that
 * the Alerts dialog reads under its lock. Auth failures while polling or managing log out and
 * return to the login screen.
 */
package com.solrizo.drivertrack

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.abs
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Every network call runs on a plain Thread and posts its UI work back with runOnUiThread, because
 * views may only be touched on the main thread.
 */
class AdminActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so the poll Runnable and its re-posts always start on the UI
     * thread; only the Thread each tick spawns runs off it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var map: MapView
    private lateinit var list: ListView
    private lateinit var statusBar: TextView
    private lateinit var tipView: TextView
    private lateinit var errorView: TextView

    /**
     * Full driver list from the last successful poll; the map markers, the counts and fitAll all
     * use this unfiltered list.
     */
    private var drivers: List<Driver> = emptyList()
    /**
     * Subset of drivers matching the search box, in the same order as the list rows, so a list
     * position indexes straight into it.
     */
    private var shown: List<Driver> = emptyList()
    /**
     * Already trimmed and lower-cased, so showDrivers can compare it against lower-cased names
     * directly; empty means no filter.
     */
    private var query = ""

    private val defaultTip =
        "Tap a driver to find them. Long-press for history, message, suspend, sign-out and more."

    /**
     * Set after the first automatic framing, so later polls never move the map the admin has
     * panned or zoomed.
     */
    private var fitted = false
    /**
     * Guards against overlapping fetches: it is set on the UI thread before the worker starts and
     * cleared in the worker's finally block.
     */
    private var polling = false
    /**
     * Replaced as a whole by loadFences; showDrivers draws one circle per entry and placesDialog
     * indexes it by dialog position.
     */
    private var fences: List<Fence> = emptyList()

    /**
     * -1 means no alert fetch has happened yet in this activity instance, which makes pollAlerts
     * request the full feed instead of only newer ids.
     */
    private var lastAlertId = -1L
    // Shared by the poll worker, the Delete-all worker and the UI thread, so every access holds
    // its lock.
    private val alertLines = mutableListOf<String>()

    // Labels for the driver status values sent by the server.
    private val statusText = mapOf(
        "available" to "Available",
        "break" to "On break",
        "delivering" to "Delivering",
    )

    /**
     * One tick fetches drivers and alerts on a worker thread and reschedules itself five seconds
     * later; onPause removes it to end the chain.
     */
    private val poll = object : Runnable {
        override fun run() {
            // A fetch from an earlier tick is still running, so this tick only reschedules rather
            // than starting a second request.
            if (polling) { handler.postDelayed(this, 5000); return }
            polling = true
            Thread {
                try {
                    // Blocking network call, which is why it runs inside the worker thread and not
                    // on the handler's main thread.
                    val result = Api.drivers()
                    // Rebuilds the menu after each refresh so items that depend on Api.readOnly,
                    // Api.isSuper or Api.liveTrails match the current state.
                    runOnUiThread {
                        drivers = result
                        errorView.text = ""
                        showDrivers()
                        invalidateOptionsMenu()
                    }
                    // Runs on the same worker after the driver update has been posted; an
                    // AuthException it rethrows lands in the catch below.
                    pollAlerts()
                } catch (e: AuthException) {
                    // The session is rejected, so local login state is dropped before switching to
                    // the login screen.
                    Api.logout(applicationContext)
                    runOnUiThread { goLogin() }
                } catch (e: Exception) {
                    runOnUiThread { errorView.text = "Cannot reach the server." }
                } finally {
                    // Always clears the busy flag, whether the fetch succeeded, failed or was
                    // rejected, so the next tick can start a new fetch.
                    polling = false
                }
            }.start()
            // Scheduled regardless of the worker's outcome, so failures are retried every five
            // seconds.
            handler.postDelayed(this, 5000)
        }
    }

    /** Collect new server-side alerts from the shared feed. */
    private fun pollAlerts() {
        // Runs on the poll worker thread; every failure except an auth error is swallowed so one
        // bad response does not stop driver updates.
        try {
            // After the first fetch, only alerts with ids above the last seen one are requested;
            // for example, lastAlertId 42 gives "/api/alerts.php?after=42".
            val url = "/api/alerts.php" +
                if (lastAlertId >= 0) "?after=$lastAlertId" else ""
            val arr = Api.getJson(url).getJSONArray("alerts")
            // Captured before lastAlertId changes, so an empty first response can still be told
            // apart from an empty later one.
            val backfill = lastAlertId < 0
            val alerts = (0 until arr.length()).map { arr.getJSONObject(it) }
            if (alerts.isNotEmpty()) {
                // The id of the last element in the response becomes the cursor for the next
                // request.
                lastAlertId = alerts.last().getLong("id")
            } else if (backfill) {
                // An empty first response still ends the backfill, so the next tick sends ?after=0
                // instead of fetching the whole feed again.
                lastAlertId = 0
            }

            // Only used to format each alert's time for display.
            val stamp = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
            )
            // Skip alerts up to the remembered cleared id and anything older
            // than 48 hours.
            val prefs = getSharedPreferences("alerts", MODE_PRIVATE)
            // Highest id the admin has cleared, kept across restarts. A fresh activity starts with
            // lastAlertId -1 and backfills, and this filter keeps cleared alerts from returning;
            // it defaults to 0, which filters nothing.
            val cleared = prefs.getLong("clearedId", 0)
            // Seconds since the epoch, matching the "t" field, which is multiplied by 1000 only
            // for Date. If now is 1,000,000 s, the cutoff is 827,200 s.
            val cutoff = System.currentTimeMillis() / 1000 - 48 * 3600
            alerts
                .filter { it.getLong("id") > cleared && it.getLong("t") >= cutoff }
                .forEach {
                    // Each stored line is the formatted local time, a newline and the message
                    // text.
                    val line = stamp.format(Date(it.getLong("t") * 1000)) +
                        "\n" + it.getString("message")
                    // Inserting at index 0 keeps the list newest first, so a later alert in a
                    // batch ends up above an earlier one.
                    synchronized(alertLines) { alertLines.add(0, line) }
                }
            // Caps the list at 50 by dropping from the end, which holds the oldest lines.
            synchronized(alertLines) { while (alertLines.size > 50) alertLines.removeAt(alertLines.size - 1) }
        } catch (e: AuthException) {
            // Rethrown so the poll worker's AuthException handler logs out, rather than swallowing
            // it with the other errors below.
            throw e
        } catch (e: Exception) {
            // Non-fatal; try again on the next tick.
        }
    }

    /**
     * Fetches the places on a worker thread, replaces fences in one assignment on the UI thread
     * and redraws; on failure the previous list stays.
     */
    private fun loadFences() {
        Thread {
            try {
                val arr = Api.getJson("/api/geofences.php").getJSONArray("geofences")
                // Each entry maps to Fence(id, name, lat, lng, radius); a missing key throws and
                // abandons the whole load.
                val loaded = (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    Fence(
                        p.getInt("id"), p.getString("name"),
                        p.getDouble("lat"), p.getDouble("lng"), p.getInt("radius")
                    )
                }
                runOnUiThread { fences = loaded; showDrivers() }
            } catch (e: Exception) {
                // Geofence extras only; live tracking keeps working without them.
            }
        }.start()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Loads the saved session before checking it.
        super.onCreate(savedInstanceState)
        Api.load(this)
        // Returns before any view is created, which is why onResume checks Api.loggedIn and
        // onPause checks that map is initialised.
        if (!Api.loggedIn) { goLogin(); return }
        title = "Live drivers"

        // osmdroid settings are set before the MapView is built, so tile requests carry the
        // package name as their user agent and tiles are cached under the app's cache directory.
        val config = Configuration.getInstance()
        config.userAgentValue = packageName
        config.osmdroidBasePath = cacheDir
        config.osmdroidTileCache = File(cacheDir, "tiles")

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        errorView = TextView(this).apply { setTextColor(0xFFB91C1C.toInt()) }
        statusBar = TextView(this).apply {
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        tipView = TextView(this).apply {
            text = defaultTip
            textSize = 12f
        }

        val searchField = EditText(this).apply {
            hint = "Search drivers"
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_DONE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {}
                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {}
                override fun afterTextChanged(s: Editable?) {
                    // Each keystroke refilters and redraws; only the list is filtered, while map
                    // markers are still drawn for every driver.
                    query = s.toString().trim().lowercase()
                    showDrivers()
                }
            })
        }
        val fitButton = Button(this).apply {
            text = "Fit all"
            setOnClickListener { fitAll() }
        }
        val searchBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(searchField, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
            addView(fitButton)
        }

        // Starts at a zoomed-out world view centred on 20°N 0°; showDrivers frames the drivers
        // once the first locations arrive.
        map = MapView(this).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setMaxZoomLevel(18.0)
            controller.setZoom(3.0)
            controller.setCenter(GeoPoint(20.0, 0.0))
        }
        list = ListView(this)

        root.addView(errorView)
        root.addView(statusBar)
        root.addView(searchBar)
        root.addView(tipView)
        // A zero height with weights 3 and 2 gives the map three fifths and the list two fifths of
        // the remaining height.
        root.addView(map, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 3f
        ))
        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 2f
        ))
        root.addView(creditView(this))
        setContentView(root)
        padForSystemBars(root)

        // Start the message service and ask for notification permission.
        MessageService.start(this)
        // Notification permission has to be requested at runtime only from API 33 onward; older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
        }

        // Tap centres the map on the driver; long-press opens the actions menu.
        list.setOnItemClickListener { _, _, position, _ ->
            val driver = shown.getOrNull(position)
            // Positions index into shown; getOrNull covers a list refreshed between the tap and
            // this callback.
            if (driver?.lat != null && driver.lng != null) {
                map.controller.setZoom(16.0)
                map.controller.animateTo(GeoPoint(driver.lat!!, driver.lng!!))
            } else if (driver != null) {
                toast("${driver.name} has no location yet. Long-press for more actions.")
            }
        }
        // Returning true consumes the long press, so the normal click listener does not also fire.
        list.setOnItemLongClickListener { _, _, position, _ ->
            shown.getOrNull(position)?.let { driverActions(it) }
            true
        }

        // Places and the version check load once per creation; driver polling starts later in
        // onResume.
        loadFences()
        checkUpdate()
    }

    /** Alert the admin if a newer app version exists. Best-effort; never blocks. */
    private fun checkUpdate() {
        // Best-effort background check; any failure, including a missing version endpoint or
        // package info, is ignored silently.
        Thread {
            try {
                val json = Api.getJson("/api/version.php")
                val remote = json.optString("version", "")
                val local = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                // Splits on dots and treats any non-numeric piece as 0, so "2.beta" compares like
                // "2.0".
                fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
                val r = parts(remote); val l = parts(local)
                // Missing trailing parts count as 0 and the first differing part decides. Remote
                // "1.10" and local "1.9" give [1,10] vs [1,9], so the result is +1; "1.2" vs
                // "1.2.0" gives 0.
                val newer = (0 until maxOf(r.size, l.size)).map {
                    (r.getOrElse(it) { 0 }).compareTo(l.getOrElse(it) { 0 })
                }.firstOrNull { it != 0 } ?: 0
                // An empty remote version would parse as [0], so it is rejected explicitly before
                // any toast.
                if (remote.isNotEmpty() && newer > 0) {
                    runOnUiThread {
                        toast("Update available: version $remote. Ask your admin for the new app.")
                    }
                }
            } catch (e: Exception) {
                // No update info is fine.
            }
        }.start()
    }

    /**
     * Frames every driver with a location, ignoring the search filter.
     */
    private fun fitAll() {
        val points = drivers.filter { it.lat != null && it.lng != null }
            .map { GeoPoint(it.lat!!, it.lng!!) }
        when {
            // With a single point a bounding box would have no size, so that case zooms to a fixed
            // level instead.
            points.isEmpty() -> toast("No driver locations yet.")
            points.size == 1 -> {
                map.controller.setZoom(15.0); map.controller.animateTo(points[0])
            }
            else -> map.zoomToBoundingBox(
                BoundingBox.fromGeoPoints(points).increaseByScale(1.4f), true
            )
        }
    }

    /**
     * Long duration, because several messages here carry instructions the admin needs to read.
     */
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Send a management request; on success run [after] and refresh right away. */
    private fun manage(body: JSONObject, okMessage: String, after: () -> Unit = {}) {
        // A null problem means success; otherwise the server's problem text replaces okMessage in
        // the toast and after is skipped.
        Thread {
            try {
                val problem = Api.manage(body)
                runOnUiThread {
                    toast(problem ?: okMessage)
                    if (problem == null) {
                        after()
                        // Cancelling the pending tick before posting a new one keeps exactly one
                        // poll chain alive while refreshing right away.
                        handler.removeCallbacks(poll)
                        handler.post(poll)
                    }
                }
            } catch (e: AuthException) {
                Api.logout(applicationContext)
                runOnUiThread { goLogin() }
            } catch (e: Exception) {
                runOnUiThread { toast("Cannot reach the server.") }
            }
        }.start()
    }

    /**
     * Password fields OR the password variation into the text class; others stay plain
     * single-class text.
     */
    private fun field(hint: String, password: Boolean = false) =
        EditText(this).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_TEXT or
                if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
        }

    private fun form(vararg fields: EditText) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // 20 dp converted to pixels; at density 2.0 this gives 40 px on the sides and 20 px on
        // top.
        val p = (20 * resources.displayMetrics.density).toInt()
        setPadding(p, p / 2, p, 0)
        fields.forEach { addView(it) }
    }

    // ——— Admin-management actions ———

    private fun addDriverDialog() {
        // Name and username are trimmed before sending, but the password is sent exactly as typed;
        // the server's reply decides acceptance.
        val name = field("Full name")
        val username = field("Username")
        val password = field("Password (6+ chars)", password = true)
        AlertDialog.Builder(this)
            .setTitle("Add driver")
            .setView(form(name, username, password))
            .setPositiveButton("Add") { _, _ ->
                manage(JSONObject()
                    .put("action", "add")
                    .put("name", name.text.toString().trim())
                    .put("username", username.text.toString().trim())
                    .put("password", password.text.toString()), "Driver added")
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * The caller supplies how the typed password becomes a request body, so one dialog serves
     * driver resets, admin resets and the admin's own password.
     */
    private fun passwordDialog(title: String, body: (String) -> JSONObject, okMessage: String) {
        val pass = field("New password (6+ chars)", password = true)
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form(pass))
            .setPositiveButton("Save") { _, _ -> manage(body(pass.text.toString()), okMessage) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Runs action only when the positive button is pressed; Cancel just dismisses the dialog.
     */
    private fun confirmThen(message: String, yes: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> action() }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * options and actions are parallel lists, so the chosen item index runs the action added at
     * the same position; every label and its action must be appended together.
     */
    private fun driverActions(d: Driver) {
        val options = mutableListOf("Route history, stops and replay")
        val actions = mutableListOf<() -> Unit>()
        actions += {
            startActivity(
                Intent(this, RouteActivity::class.java)
                    .putExtra("driverId", d.id)
                    .putExtra("driverName", d.name)
            )
        }
        // View-only admins get only the route history entry.
        if (!Api.readOnly) {
            options += "Send message / job address"
            actions += {
                val msg = field("Message")
                AlertDialog.Builder(this)
                    .setTitle("Message to ${d.name}")
                    .setView(form(msg))
                    .setPositiveButton("Send") { _, _ ->
                        manage(JSONObject()
                            .put("action", "message").put("id", d.id)
                            .put("body", msg.text.toString().trim()), "Message sent")
                    }
                    .setNegativeButton("Cancel", null).show()
            }
            options += "Reset password"
            actions += {
                passwordDialog("New password for ${d.name}", {
                    JSONObject()
                        .put("action", "password").put("id", d.id).put("password", it)
                }, "Password changed")
            }
            options += "Force sign-out"
            actions += {
                confirmThen("Sign ${d.name} out of their phone?", "Sign out") {
                    manage(JSONObject()
                        .put("action", "signout").put("id", d.id), "${d.name} signed out")
                }
            }
            // Both the label and the request depend on d.disabled as it was when this menu was
            // built.
            options += if (d.disabled) "Resume driver" else "Suspend driver"
            actions += {
                val run = {
                    manage(
                        JSONObject()
                            .put("action", if (d.disabled) "enable" else "disable")
                            .put("id", d.id),
                        if (d.disabled) "Driver resumed" else "Driver suspended"
                    )
                }
                if (d.disabled) run() else confirmThen(
                    "Suspend ${d.name}? They are signed out and cannot sign in until resumed. History is kept.",
                    "Suspend", run
                )
            }
            // Deletion asks once through its own dialog before calling manage.
            options += "Delete driver"
            actions += {
                AlertDialog.Builder(this)
                    .setMessage("Delete ${d.name} and all their location history?")
                    .setPositiveButton("Delete") { _, _ ->
                        manage(JSONObject().put("action", "delete").put("id", d.id), "Driver deleted")
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }

        // which is the position of the tapped label in options, matching the lambda at the same
        // index in actions.
        AlertDialog.Builder(this)
            .setTitle(d.name)
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /**
     * The text is a snapshot built under the lock; the dialog does not update if alerts arrive
     * while it is open.
     */
    private fun alertsDialog() {
        val text = synchronized(alertLines) {
            if (alertLines.isEmpty()) "No alerts yet." else alertLines.joinToString("\n\n")
        }
        AlertDialog.Builder(this)
            .setTitle("Alerts")
            .setMessage(text)
            .setPositiveButton("Close", null)
            .setNegativeButton("Delete all") { _, _ ->
                confirmThen("Delete ALL alerts from the server for every admin? This cannot be undone.", "Delete") {
                    // Server call on a worker thread; the local list is cleared only after the
                    // server call returns without throwing.
                    Thread {
                        try {
                            Api.postAlertsClear()
                            // Remember the wipe so polling cannot bring it back.
                            getSharedPreferences("alerts", MODE_PRIVATE).edit()
                                .putLong("clearedId", lastAlertId.coerceAtLeast(0))
                                .apply()
                            // Locked because the poll worker may be adding lines at the same time.
                            synchronized(alertLines) { alertLines.clear() }
                            runOnUiThread { toast("Alerts deleted") }
                        } catch (e: Exception) {
                            runOnUiThread { toast(e.message ?: "Request failed") }
                        }
                    }.start()
                }
            }
            .setNeutralButton("Clear") { _, _ ->
                // Clear locally only; other admins keep the history.
                val prefs = getSharedPreferences("alerts", MODE_PRIVATE)
                // Same bookkeeping as Delete all but without a server call; coerceAtLeast turns
                // the -1 start value into 0, which hides nothing.
                prefs.edit().putLong("clearedId", lastAlertId.coerceAtLeast(0)).apply()
                synchronized(alertLines) { alertLines.clear() }
            }
            .show()
    }

    private fun placesDialog() {
        // Labels are built from fences at open time; a tap looks up the same index in fences.
        val labels = fences.map { "${it.name} (${it.radius} m)" }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Places")
            .setItems(labels) { _, which ->
                val fence = fences[which]
                // Item 0 is always Show on map, so any other choice can only be Delete, which
                // read-only admins never see.
                val options =
                    if (Api.readOnly) arrayOf("Show on map") else arrayOf("Show on map", "Delete")
                AlertDialog.Builder(this).setTitle(fence.name)
                    .setItems(options) { _, choice ->
                        if (choice == 0) {
                            map.controller.setZoom(15.0)
                            map.controller.animateTo(GeoPoint(fence.lat, fence.lng))
                        } else {
                            manage(
                                JSONObject().put("action", "geofence_delete").put("id", fence.id),
                                "Place deleted"
                            ) { loadFences() }
                        }
                    }.show()
            }
        if (!Api.readOnly) {
            // The new place is centred on where the map is pointing when this button is pressed,
            // not where the driver list is.
            dialog.setPositiveButton("Add place here") { _, _ ->
                val name = field("Name (e.g. Depot)")
                // Non-numeric input is sent as radius 0; the range in the hint is left for the
                // server to enforce.
                val radius = field("Radius in metres (50-50000)").apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }
                val centre = map.mapCenter
                AlertDialog.Builder(this)
                    .setTitle("New place at the map centre")
                    .setView(form(name, radius))
                    .setPositiveButton("Add") { _, _ ->
                        manage(JSONObject()
                            .put("action", "geofence_add")
                            .put("name", name.text.toString().trim())
                            .put("radius", radius.text.toString().toIntOrNull() ?: 0)
                            .put("lat", centre.latitude)
                            .put("lng", centre.longitude), "Place added") { loadFences() }
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
        dialog.setNegativeButton("Close", null).show()
    }

    private fun adminsDialog() {
        Thread {
            try {
                // Admin list, with each entry's name, username and flags.
                val arr = Api.postJson(JSONObject().put("action", "list_admins"))
                    .getJSONArray("admins")
                val admins = (0 until arr.length()).map { arr.getJSONObject(it) }
                runOnUiThread {
                    // Flags become suffixes; "disabled" and "readonly" count only when equal to 1,
                    // and "me" marks the current admin.
                    val labels = admins.map {
                        "${it.getString("name")} (${it.getString("username")})" +
                            (if (it.optBoolean("me")) " – you" else "") +
                            (if (it.optInt("disabled") == 1) " – suspended" else "") +
                            (if (it.optInt("readonly") == 1) " – view-only" else "")
                    }.toTypedArray()
                    AlertDialog.Builder(this)
                        .setTitle("Admins")
                        .setItems(labels) { _, i -> adminActions(admins[i]) }
                        .setPositiveButton("Add admin") { _, _ ->
                            val name = field("Full name")
                            val username = field("Username")
                            val password = field("Password (8+ chars)", password = true)
                            AlertDialog.Builder(this)
                                .setTitle("Add admin")
                                .setView(form(name, username, password))
                                .setPositiveButton("Add") { _, _ ->
                                    manage(JSONObject()
                                        .put("action", "admin_add")
                                        .put("name", name.text.toString().trim())
                                        .put("username", username.text.toString().trim())
                                        .put("password", password.text.toString()), "Admin added")
                                }
                                .setNegativeButton("Cancel", null).show()
                        }
                        .setNegativeButton("Close", null).show()
                }
            } catch (e: AuthException) {
                runOnUiThread { goLogin() }
            } catch (e: Exception) {
                runOnUiThread { toast(e.message ?: "Failed") }
            }
        }.start()
    }

    private fun adminActions(admin: JSONObject) {
        // The current admin cannot act on their own entry from this list.
        if (admin.optBoolean("me")) { toast("That is you."); return }
        // Suspended and read-only states are read from the list entry, so labels and toggles
        // reflect the list as loaded.
        val id = admin.getInt("id")
        val suspended = admin.optInt("disabled") == 1
        val readonly = admin.optInt("readonly") == 1
        AlertDialog.Builder(this)
            .setTitle(admin.getString("name"))
            .setItems(arrayOf(
                "Reset password", "Force sign-out",
                if (suspended) "Resume admin" else "Suspend admin",
                if (readonly) "Allow edits" else "Make view-only",
                "Delete admin"
            )) { _, which ->
                when (which) {
                    // Item indices follow the array above: 0 reset, 1 sign-out, 2 suspend or
                    // resume, 3 view-only toggle, and anything else is delete.
                    0 -> passwordDialog("New password for ${admin.getString("name")}", {
                        JSONObject()
                            .put("action", "admin_reset").put("id", id)
                            .put("password", it)
                    }, "Password changed")

                    1 -> confirmThen("Sign ${admin.getString("name")} out of all devices?", "Sign out") {
                        manage(JSONObject().put("action", "admin_signout").put("id", id), "Signed out")
                    }

                    2 -> {
                        val run = { manage(
                            JSONObject().put("action", if (suspended) "admin_enable" else "admin_disable")
                                .put("id", id), "Done"
                        ) }
                        // Resuming runs at once; only suspending asks for confirmation first.
                        if (suspended) run() else confirmThen(
                            "Suspend admin ${admin.getString("name")}? They are signed out and cannot sign in until resumed.",
                            "Suspend", run
                        )
                    }

                    // Sends the opposite of the current flag, so a view-only admin is switched
                    // back to allowing edits.
                    3 -> manage(
                        JSONObject().put("action", "admin_readonly").put("id", id)
                            .put("readonly", !readonly), "Done"
                    )

                    else -> AlertDialog.Builder(this)
                        .setMessage("Delete admin ${admin.getString("name")}? Drivers are kept.")
                        .setPositiveButton("Delete") { _, _ ->
                            manage(JSONObject().put("action", "admin_delete").put("id", id), "Admin deleted")
                        }
                        .setNegativeButton("Cancel", null).show()
                }
            }.show()
    }

    private fun auditDialog() {
        Thread {
            try {
                val arr = Api.postJson(JSONObject().put("action", "audit_list")).getJSONArray("log")
                // Each entry becomes two lines, admin, action, target and detail on the first and
                // the UTC creation time on the second, with blank lines between entries.
                val text = (0 until arr.length()).joinToString("\n\n") { i ->
                    val e = arr.getJSONObject(i)
                    "${e.getString("admin_name")} ${e.getString("action")} ${e.getString("target")} ${e.getString("detail")}\n${e.getString("created_at")} UTC"
                }
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("Audit log")
                        .setMessage(text.ifEmpty { "Nothing yet." })
                        .setPositiveButton("Close", null).show()
                }
            } catch (e: AuthException) {
                runOnUiThread { goLogin() }
            } catch (e: Exception) {
                runOnUiThread { toast(e.message ?: "Failed") }
            }
        }.start()
    }

    private fun deleteAccountDialog() {
        val pass = field("Your password", password = true)
        AlertDialog.Builder(this)
            .setTitle("Delete my account")
            .setMessage("This permanently deletes your account, all your drivers and all their location history.")
            .setView(form(pass))
            .setPositiveButton("Delete") { _, _ ->
                val typed = pass.text.toString()
                Thread {
                    try {
                        // A null result means the account is gone, so the app returns to the login
                        // screen; otherwise the problem text is shown.
                        val problem = Api.deleteAccount(applicationContext, typed)
                        runOnUiThread {
                            if (problem == null) {
                                toast("Account deleted")
                                goLogin()
                            } else toast(problem)
                        }
                    } catch (e: AuthException) {
                        Api.logout(applicationContext)
                        runOnUiThread { goLogin() }
                    } catch (e: Exception) {
                        runOnUiThread { toast("Cannot reach the server.") }
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Rebuilds every overlay from scratch on each call; fences and trails are added first so
     * markers added later draw on top of them.
     */
    private fun showDrivers() {
        // Geofence circles and optional live trails sit behind the markers.
        map.overlays.clear()
        fences.forEach { fence ->
            map.overlays.add(Polygon(map).apply {
                points = Polygon.pointsAsCircle(
                    GeoPoint(fence.lat, fence.lng), fence.radius.toDouble()
                )
                fillPaint.color = 0x2210B981
                outlinePaint.color = 0xFF059669.toInt()
                outlinePaint.strokeWidth = 3f
                title = fence.name
            })
        }
        if (Api.liveTrails) {
            // Only point lists with at least two points become lines, since one point cannot draw
            // a segment.
            Api.live.forEach { (_, points) ->
                if (points.size > 1) {
                    map.overlays.add(Polyline(map).apply {
                        setPoints(points.map { GeoPoint(it.first, it.second) })
                        outlinePaint.color = 0xFF7C3AED.toInt()
                        outlinePaint.strokeWidth = 5f
                    })
                }
            }
        }

        // Counts use all drivers, not the filtered list.
        val online = drivers.count { it.online }
        statusBar.text =
            "  $online online · ${drivers.size - online} offline · ${drivers.size} total"

        // Filter the list by the search box.
        shown = drivers.filter {
            query.isEmpty() || it.name.lowercase().contains(query)
        }

        // Offset drivers sharing a position so stacked pins stay apart.
        val seen = ArrayList<GeoPoint>()
        for (driver in drivers) {
            if (driver.lat == null || driver.lng == null) continue
            // Counts earlier drivers within 0.0002° in both latitude and longitude. Three drivers
            // at one spot get stack 0, 1 and 2, shifting longitude by 0, 0.0004 and 0.0008.
            val stack = seen.count {
                abs(it.latitude - driver.lat!!) < 0.0002 &&
                    abs(it.longitude - driver.lng!!) < 0.0002
            }
            seen.add(GeoPoint(driver.lat!!, driver.lng!!))
            val pos = GeoPoint(driver.lat!!, driver.lng!! + stack * 0.0004)
            map.overlays.add(Marker(map).apply {
                position = pos
                title = driver.name +
                    (if (driver.disabled) " (suspended)"
                    else if (driver.online) "" else " (offline)") +
                    (driver.battery?.let { " · $it%" } ?: "")
                // Offline drivers are drawn half transparent; suspended ones are named in the
                // marker title.
                alpha = if (driver.online) 1f else 0.5f
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Every marker opens its info window, so names show without tapping.
                showInfoWindow()
            })
        }

        // seen is empty only when no driver has a location, since every driver with coordinates is
        // added to it.
        tipView.text = when {
            drivers.isEmpty() -> "No drivers yet. Open the menu and choose Add driver."
            seen.isEmpty() -> "No driver has shared a location yet. " +
                "The map zooms to your drivers once they tap Start sharing."
            else -> defaultTip
        }

        // Frame all the drivers (once) so they are visible without panning.
        if (!fitted && seen.isNotEmpty()) {
            // Set before framing so only the first poll that has locations moves the map.
            fitted = true
            when {
                seen.size == 1 -> {
                    map.controller.setZoom(15.0); map.controller.setCenter(seen[0])
                }

                else -> map.post {
                    map.zoomToBoundingBox(
                        BoundingBox.fromGeoPoints(seen).increaseByScale(1.4f), false
                    )
                }
            }
        }
        // Forces a redraw after the overlay list was replaced.
        map.invalidate()

        // Speed shows only for online drivers and is multiplied by 3.6, so 5.0 becomes " · 18
        // km/h"; an unknown status value falls back to its raw text.
        val rows = shown.map { driver ->
            val speed = driver.speed?.takeIf { driver.online }
                ?.let { " · ${Math.round(it * 3.6)} km/h" } ?: ""
            val battery = driver.battery?.let { " · 🔋$it%${if (driver.charging) "⚡" else ""}" } ?: ""
            val jobStatus = driver.status
                ?.let { if (driver.online) " · ${statusText[it] ?: it}" else "" } ?: ""
            "${driver.name}$speed$battery\n" +
                (if (driver.disabled) "Suspended"
                else if (driver.online) "Online" else "Offline") +
                "$jobStatus · ${driver.lastSeen()}"
        }
        // Update the existing adapter in place instead of rebuilding it on every poll.
        val adapter = list.adapter as? ArrayAdapter<String>
        // With notifications off, clear and addAll do not each refresh the list; the single notify
        // afterwards redraws once.
        if (adapter != null) {
            adapter.setNotifyOnChange(false)
            adapter.clear()
            adapter.addAll(rows)
            adapter.notifyDataSetChanged()
        } else {
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips map and polling when onCreate returned early for a missing login; posting poll
        // starts a tick at once.
        if (Api.loggedIn) { map.onResume(); handler.post(poll) }
    }

    override fun onPause() {
        super.onPause()
        // Stops the five-second chain while hidden; a worker already running still finishes and
        // posts its result.
        handler.removeCallbacks(poll)
        if (::map.isInitialized) map.onPause()
    }

    /**
     * Item ids match the branches in onOptionsItemSelected, and the order values set the menu
     * order; the poll rebuilds this menu after each refresh.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!Api.readOnly)
            menu.add(0, 2, 0, "Add driver").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 6, 1, "Alerts").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 7, 2, "Places").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 8, 3, if (Api.liveTrails) "Hide live trails" else "Show live trails")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        if (Api.isSuper) {
            menu.add(0, 9, 4, "Admins").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(0, 10, 5, "Audit log").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        menu.add(0, 3, 6, "Change my password").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 4, 7, "Privacy policy").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // Super admins are not offered account deletion in this menu.
        if (!Api.isSuper) menu.add(0, 5, 8, "Delete my account")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 1, 9, "Log out").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Logout runs on a worker thread, then the login screen opens on the UI thread.
        1 -> {
            Thread {
                Api.logout(applicationContext)
                runOnUiThread { goLogin() }
            }.start()
            true
        }

        2 -> { addDriverDialog(); true }
        3 -> {
            passwordDialog("Change my password", {
                JSONObject().put("action", "admin_password").put("password", it)
            }, "Password changed")
            true
        }

        4 -> {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("${Api.baseUrl}/privacy.php"))
            )
            true
        }

        5 -> { deleteAccountDialog(); true }
        6 -> { alertsDialog(); true }
        7 -> { placesDialog(); true }
        // Flips the trail setting, refreshes the menu label, and polls immediately so showDrivers
        // redraws with or without trails.
        8 -> {
            Api.liveTrails = !Api.liveTrails
            invalidateOptionsMenu()
            handler.removeCallbacks(poll)
            handler.post(poll)
            true
        }

        9 -> { adminsDialog(); true }
        10 -> { auditDialog(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun goLogin() {
        // Finishing this activity keeps Back from returning to the admin screen after leaving it.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
