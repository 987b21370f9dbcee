/*
 * Base class for the Robolectric tests: before each test it starts a new StandInServer, points
 * Api.baseUrl at it and clears the shared trails, and after each test it stops the server. until()
 * advances the main looper and sleeps briefly so worker-thread requests can finish and post back.
 * The other helpers walk the view tree, read list rows, click menu items by id and operate the
 * latest AlertDialog.
 */
package com.solrizo.drivertrack

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** Runs each test against a fresh stand-in server, with helpers to drive the screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        server = StandInServer()
        Api.baseUrl = server.url
        // Api is a process-wide object, so trails from a previous test would otherwise carry over.
        Api.live.clear()
    }

    @After fun stopServer() = server.stop()

    /** Runs the main looper, moving its clock on, until [done] holds. */
    fun until(done: () -> Boolean) {
        // Each round moves the looper clock 100 ms and sleeps 20 ms of real time, giving up after
        // 500 rounds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Checked after each idle pass, so done() sees what the posted UI work has just
            // changed.
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out")
    }

    fun untilToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Signs in as a seeded admin (password: username-secret) and opens the live screen. */
    fun signIn(user: String): AdminActivity {
        // Signs in directly through Api, skipping the form, before the live screen is created.
        Api.login(app, user, "$user-secret")
        return Robolectric.buildActivity(AdminActivity::class.java).setup().get()
            .also { a -> until { rows(a).isNotEmpty() } }
    }

    /**
     * Depth-first with the root first, so indexes into the result follow layout order.
     */
    fun all(root: View): List<View> = listOf(root) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> views(root: View) = all(root).filterIsInstance<T>()

    /**
     * Starts from the content frame, so only the activity's own views are searched.
     */
    inline fun <reified T : View> Activity.views() = views<T>(findViewById<View>(android.R.id.content)!!)

    /**
     * Reads the first ListView's items through their toString().
     */
    fun rows(a: Activity) = a.views<ListView>()[0].let { l -> (0 until l.count).map { l.getItemAtPosition(it).toString() } }

    fun click(a: Activity, menuId: Int) = shadowOf(a).clickMenuItem(menuId)

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun items() = dialog().listView.let { l -> (0 until l.count).map { l.getItemAtPosition(it).toString() } }

    fun choose(label: String) {
        // indexOf gives -1 for a missing label; the test then fails, naming it.
        dialog().listView.performItemClick(null, items().indexOf(label).also { if (it < 0) fail(label) }, 0)
        // until { true } runs a single looper pass so the click's posted work happens.
        until { true }
    }

    /** Types into the latest dialog's fields, in order. */
    fun fill(vararg texts: String) = views<EditText>(dialog().window!!.decorView)
        .zip(texts).forEach { (field, text) -> field.setText(text) }

    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        until { true }
    }

    fun longPress(a: AdminActivity, row: Int, action: String) {
        val list = a.views<ListView>()[0]
        // The listener is called directly with a null view; only the row index matters to it.
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        choose(action)
    }
}
