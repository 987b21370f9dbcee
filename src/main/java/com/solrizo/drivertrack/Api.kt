/*
 * Keeps one signed-in session per process and exchanges JSON with the server over HTTP. load()
 * copies the token and the two account flags from the "session" preferences into memory, and
 * login() and forget() both end by calling it so memory matches storage. Every request goes
 * through request(), which adds the bearer token when there is one, turns a 401 into AuthException
 * and any other refusal into ServerException. drivers() parses the driver list and appends each
 * polled position to the shared live trails map, which forget() empties on sign-out.
 */
package com.solrizo.drivertrack

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** The server no longer accepts the session (HTTP 401). */
class AuthException : Exception("Session expired")

/** The server refused the request; the message is the server's own text. */
class ServerException(message: String) : Exception(message)

object Api {
    /**
     * Each path is appended to this with no separator, so every path here starts with "/".
     */
    var baseUrl = BuildConfig.SERVER_URL

    /**
     * Null means signed out; volatile because requests read it on worker threads while sign-in and
     * sign-out write it.
     */
    @Volatile private var token: String? = null
    val loggedIn get() = token != null
    var isSuper = false
        private set
    var readOnly = false
        private set

    /** Live trails: driver id to the positions seen by the polls, read by the map on the UI thread. */
    val live = ConcurrentHashMap<Int, CopyOnWriteArrayList<Pair<Double, Double>>>()
    /**
     * Only a flag; drivers() records trails into live whether or not it is set.
     */
    @Volatile var liveTrails = false

    private fun prefs(context: Context) = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Must run before the first request in a new process, or the token is null and calls go out
     * without an Authorization header.
     */
    fun load(context: Context) {
        val prefs = prefs(context)
        token = prefs.getString("token", null)
        isSuper = prefs.getBoolean("super", false)
        readOnly = prefs.getBoolean("readonly", false)
    }

    /** Sign in; the session is saved for the next start. */
    fun login(context: Context, username: String, password: String) {
        // Sent before any token exists, so the request carries no Authorization header; the
        // build's ROLE goes along with the credentials.
        val json = postJson(
            JSONObject().put("username", username).put("password", password)
                .put("role", BuildConfig.ROLE), "/api/login.php"
        )
        // getString throws if the reply has no token, and then nothing is saved; commit writes
        // synchronously so the load() below reads the new values.
        prefs(context).edit().putString("token", json.getString("token"))
            .putBoolean("super", json.optBoolean("super"))
            .putBoolean("readonly", json.optBoolean("readonly")).commit()
        load(context)
    }

    /**
     * Clearing the preferences and then loading resets the token to null and both flags to false;
     * the trails are dropped so the next account starts with none.
     */
    private fun forget(context: Context) {
        prefs(context).edit().clear().commit()
        live.clear()
        load(context)
    }

    private fun request(path: String, body: JSONObject?): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        // Without a token, as at sign-in, no Authorization header is sent.
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        // A null body leaves the connection on its default GET; any body, even an empty object as
        // in logout, makes it a POST.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        try {
            val code = conn.responseCode
            // Checked before the body is read, so a 401 never surfaces the server's error text.
            if (code == 401) throw AuthException()
            // errorStream can be null; the null-safe chain then yields "", which becomes an empty
            // JSONObject.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            // An "error" key fails the call even on a 2xx reply; with no key the message falls
            // back to, e.g., "Request failed (500)".
            if (code >= 400 || json.has("error")) {
                throw ServerException(json.optString("error", "Request failed ($code)"))
            }
            return json
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect()
        }
    }

    fun getJson(path: String) = request(path, null)

    fun postJson(body: JSONObject, path: String = "/api/manage.php") = request(path, body)

    /** Null on success, else the server's reason. */
    fun manage(body: JSONObject): String? = try {
        postJson(body)
        null
    } catch (e: ServerException) {
        e.message
    }

    fun drivers(): List<Driver> {
        val arr = getJson("/api/drivers.php").getJSONArray("drivers")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Turns a JSON null into a Kotlin null rather than a parse failure.
            fun double(key: String) = if (o.isNull(key)) null else o.getDouble(key)
            Driver(
                o.getInt("id"), o.getString("name"), double("lat"), double("lng"),
                o.optBoolean("online"), o.optBoolean("disabled"),
                if (o.isNull("battery")) null else o.getInt("battery"), o.optBoolean("charging"),
                double("speed"), if (o.isNull("status")) null else o.getString("status"),
                if (o.isNull("seen")) null else o.getLong("seen")
            )
        }.onEach { d ->
            if (d.lat != null && d.lng != null) {
                val trail = live.getOrPut(d.id) { CopyOnWriteArrayList() }
                // Adds a position only when it differs from the trail's last one, so two polls at
                // the same spot leave one point.
                if (trail.lastOrNull() != d.lat to d.lng) trail.add(d.lat to d.lng)
            }
        }
    }

    fun postAlertsClear() {
        postJson(JSONObject().put("action", "clear"), "/api/alerts.php")
    }

    /** Null when the account is gone, local session included; else the server's reason. */
    fun deleteAccount(context: Context, password: String): String? =
        manage(JSONObject().put("action", "delete_account").put("password", password))
            .also { if (it == null) forget(context) }

    /** Ends the session on the server if it can, and always here. */
    fun logout(context: Context) {
        // Catches everything, AuthException included, so the local sign-out below always runs.
        try {
            postJson(JSONObject(), "/api/logout.php")
        } catch (e: Exception) {
            // Signed out locally all the same.
        }
        forget(context)
    }
}
