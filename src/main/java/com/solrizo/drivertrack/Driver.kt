package com.solrizo.drivertrack

import java.text.DateFormat
import java.util.Date

/** A driver as the server reports it; speed in m/s, [seen] in epoch seconds. */
class Driver(
    val id: Int,
    val name: String,
    val lat: Double?,
    val lng: Double?,
    val online: Boolean,
    val disabled: Boolean,
    val battery: Int?,
    val charging: Boolean,
    val speed: Double?,
    val status: String?,
    private val seen: Long?,
) {
    /** Time since the driver's last update, in words. */
    fun lastSeen(): String {
        val t = seen ?: return "never"
        // Whole seconds, and integer division rounds down: 7199 s gives "1 h ago". A time ahead of
        // the clock gives a negative value and "just now".
        val ago = System.currentTimeMillis() / 1000 - t
        return when {
            ago < 60 -> "just now"
            ago < 3600 -> "${ago / 60} min ago"
            ago < 86400 -> "${ago / 3600} h ago"
            else -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(t * 1000))
        }
    }
}

/** A place (geofence): a circle of [radius] metres. */
class Fence(val id: Int, val name: String, val lat: Double, val lng: Double, val radius: Int)
