/*
 * Stand-in for the tracking server, which can't be had here: a small working replacement of
 * the /api/ endpoints on loopback, for the tests and the README's start. It keeps its state
 * in memory, seeded from stubs/seed.json (times there are seconds relative to the start), and
 * computes every answer from that state. The driver app's part (location points) and the
 * server's own alert triggers are played by addPoint and addAlert.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(seed: JSONObject = JSONObject(File("stubs/seed.json").readText())) {
    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun fail(message: String, code: Int = 400): Nothing = throw Refusal(code, message)

    private fun now() = System.currentTimeMillis() / 1000
    private val start = now()
    private var nextId = 100
    var version: String = seed.getString("version")
    private fun list(seed: JSONObject, key: String) = seed.getJSONArray(key).let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    private val admins = list(seed, "admins")
    private val drivers = list(seed, "drivers")
    private val fences = list(seed, "geofences")
    private val alerts = list(seed, "alerts").onEach { it.put("t", start + it.getLong("t")) }
    private val points = mutableListOf<JSONObject>()
    private val audit = mutableListOf<JSONObject>()
    private val sessions = mutableMapOf<String, Int>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"

    init {
        for (d in drivers) {
            val seeded = d.remove("points") as JSONArray? ?: JSONArray()
            for (i in 0 until seeded.length()) {
                val p = seeded.getJSONObject(i)
                addPoint(d.getInt("id"), p.put("t", start + p.getLong("t")))
            }
        }
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** A location point from the driver's phone; without "t" it is taken now. */
    @Synchronized fun addPoint(driverId: Int, point: JSONObject) {
        if (!point.has("t")) point.put("t", now())
        points += point.put("driver", driverId)
    }

    @Synchronized fun addAlert(message: String) {
        alerts += JSONObject().put("id", nextId++).put("t", now()).put("message", message)
    }

    /** A record by id, for tests to read the state. */
    @Synchronized fun driver(id: Int) = drivers.find { it.getInt("id") == id }
    @Synchronized fun admin(id: Int) = admins.find { it.getInt("id") == id }
    @Synchronized fun alertCount() = alerts.size

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            synchronized(this) { 200 to route(ex) }
        } catch (e: Refusal) {
            e.code to JSONObject().put("error", e.message)
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is String) "text/html" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == "/privacy.php") {
            return "<html><body><h1>Privacy policy</h1><p>Drivers' locations are kept for " +
                "their admins only and deleted with the driver.</p></body></html>"
        }
        if (path == "/api/login.php") {
            val admin = admins.find {
                it.getString("username") == body.optString("username") &&
                    it.getString("password") == body.optString("password")
            }
            if (admin == null || body.optString("role") != "admin") fail("Wrong username or password.", 403)
            if (admin.optBoolean("disabled")) fail("This account is suspended.", 403)
            val token = UUID.randomUUID().toString()
            sessions[token] = admin.getInt("id")
            return JSONObject().put("token", token).put("name", admin.getString("name"))
                .put("super", admin.optBoolean("super")).put("readonly", admin.optBoolean("readonly"))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me = sessions[token]?.let { admin(it) } ?: fail("Not signed in.", 401)
        return when (path) {
            "/api/logout.php" -> JSONObject().also { sessions.remove(token) }
            "/api/drivers.php" -> JSONObject().put("drivers", JSONArray(drivers.map { driverJson(it) }))
            "/api/geofences.php" -> JSONObject().put("geofences", JSONArray(fences))
            "/api/version.php" -> JSONObject().put("version", version)
            "/api/alerts.php" -> if (body.optString("action") == "clear") {
                writable(me)
                alerts.clear()
                log(me, "alerts_clear", "all alerts", "")
                JSONObject()
            } else {
                val after = query["after"]?.toLongOrNull() ?: -1
                JSONObject().put("alerts", JSONArray(alerts.filter { it.getLong("id") > after }))
            }
            "/api/history.php" -> {
                val day = SimpleDateFormat("yyyy-MM-dd")
                val id = query["id"]?.toIntOrNull()
                JSONObject().put("points", JSONArray(
                    points.filter { it.getInt("driver") == id && day.format(Date(it.getLong("t") * 1000)) == query["date"] }
                        .sortedBy { it.getLong("t") }
                        .map { JSONObject().put("lat", it.get("lat")).put("lng", it.get("lng")).put("t", it.get("t")) }
                ))
            }
            "/api/manage.php" -> manage(me, body)
            else -> fail("Not found.", 404)
        }
    }

    private fun driverJson(d: JSONObject): JSONObject {
        val o = JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
            .put("disabled", d.optBoolean("disabled"))
        val last = points.filter { it.getInt("driver") == d.getInt("id") }.maxByOrNull { it.getLong("t") }
        if (last != null) {
            for (key in listOf("lat", "lng", "speed", "battery", "charging", "status")) o.put(key, last.opt(key))
            o.put("seen", last.getLong("t"))
        }
        return o.put("online", last != null && now() - last.getLong("t") < 300)
    }

    private fun required(body: JSONObject, key: String) =
        body.optString(key).trim().ifEmpty { fail("Name and username are required.") }

    private fun password(body: JSONObject, min: Int) = body.optString("password")
        .also { if (it.length < min) fail("The password needs at least $min characters.") }

    private fun taken(list: List<JSONObject>, username: String) {
        if (list.any { it.getString("username").equals(username, true) }) fail("That username is taken.")
    }

    private fun writable(me: JSONObject) {
        if (me.optBoolean("readonly")) fail("View-only admins cannot make changes.", 403)
    }

    private fun endSessions(admin: JSONObject) {
        sessions.values.removeAll { it == admin.getInt("id") }
    }

    private fun log(me: JSONObject, action: String, target: String, detail: String) {
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        audit += JSONObject().put("admin_name", me.getString("name")).put("action", action)
            .put("target", target).put("detail", detail).put("created_at", utc.format(Date()))
    }

    private fun manage(me: JSONObject, body: JSONObject): JSONObject {
        val action = body.optString("action")
        val own = action == "admin_password" || action == "delete_account"
        if (action == "list_admins" || action == "audit_list" || (action.startsWith("admin_") && !own)) {
            if (!me.optBoolean("super")) fail("Only super admins can do that.", 403)
        }
        when (action) {
            "list_admins" -> return JSONObject().put("admins", JSONArray(admins.map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
                    .put("username", it.getString("username")).put("me", it === me)
                    .put("disabled", if (it.optBoolean("disabled")) 1 else 0)
                    .put("readonly", if (it.optBoolean("readonly")) 1 else 0)
            }))
            "audit_list" -> return JSONObject().put("log", JSONArray(audit.reversed()))
        }
        if (!own) writable(me)
        fun driver() = drivers.find { it.getInt("id") == body.optInt("id") } ?: fail("No such driver.", 404)
        fun admin() = admins.find { it.getInt("id") == body.optInt("id") } ?: fail("No such admin.", 404)
        var detail = ""
        val target: JSONObject = when (action) {
            "add", "admin_add" -> {
                val name = required(body, "name")
                val username = required(body, "username")
                taken(drivers, username)
                taken(admins, username)
                val record = JSONObject().put("id", nextId++).put("name", name).put("username", username)
                    .put("password", password(body, if (action == "add") 6 else 8))
                if (action == "add") drivers += record.put("owner", me.getInt("id")) else admins += record
                record
            }
            "message" -> driver().apply {
                detail = body.optString("body").trim().ifEmpty { fail("The message is empty.") }
                append("messages", detail)
            }
            "password" -> driver().put("password", password(body, 6))
            "signout" -> driver().put("signed_in", false)
            "disable", "enable" -> driver().put("disabled", action == "disable")
                .apply { if (action == "disable") put("signed_in", false) }
            "delete" -> driver().also { d ->
                drivers.remove(d)
                points.removeAll { it.getInt("driver") == d.getInt("id") }
            }
            "admin_reset" -> admin().put("password", password(body, 6))
            "admin_signout" -> admin().also { endSessions(it) }
            "admin_disable", "admin_enable" -> admin().put("disabled", action == "admin_disable")
                .also { if (action == "admin_disable") endSessions(it) }
            "admin_readonly" -> admin().put("readonly", body.optBoolean("readonly"))
                .also { detail = if (body.optBoolean("readonly")) "on" else "off" }
            "admin_delete" -> admin().also { admins.remove(it); endSessions(it) }
            "admin_password" -> me.put("password", password(body, 6))
            "delete_account" -> me.also {
                if (me.optBoolean("super")) fail("Super admins cannot delete their own account.", 403)
                if (body.optString("password") != me.getString("password")) fail("Wrong password.", 403)
                val gone = drivers.filter { it.optInt("owner") == me.getInt("id") }.map { it.getInt("id") }
                drivers.removeAll { it.getInt("id") in gone }
                points.removeAll { it.getInt("driver") in gone }
                admins.remove(me)
                endSessions(me)
            }
            "geofence_add" -> {
                val name = body.optString("name").trim().ifEmpty { fail("The place needs a name.") }
                val radius = body.optInt("radius")
                if (radius !in 50..50000) fail("The radius must be 50 to 50000 m.")
                detail = "$radius m"
                JSONObject().put("id", nextId++).put("name", name).put("lat", body.getDouble("lat"))
                    .put("lng", body.getDouble("lng")).put("radius", radius).also { fences += it }
            }
            "geofence_delete" -> fences.find { it.getInt("id") == body.optInt("id") }
                ?.also { fences.remove(it) } ?: fail("No such place.", 404)
            else -> fail("Unknown action.")
        }
        log(me, action, target.getString("name"), detail)
        return JSONObject()
    }
}
