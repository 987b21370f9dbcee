/*
 * Runs the app from its launcher activity through the sign-in form to the live screen, as a user
 * would. It expects AdminActivity, opened while signed out, to start LoginActivity, fills the form
 * with a seeded account, taps sign-in and waits for the form to finish. It then opens the activity
 * that the form started, waits for driver rows and prints the title, status lines and rows.
 */
package com.solrizo.drivertrack

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The README's start: the app from its launcher activity, signed in as a user would, against the stand-in. */
class AppStart : AppTest() {
    @Test fun start() {
        val launcher = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The launcher's next started intent is fed to LoginActivity, so the test follows the
        // app's own navigation.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Destructures the first two EditTexts in view order: username, then password.
        val (user, password) = login.views<EditText>()
        user.setText("sam")
        password.setText("sam-secret")
        login.views<Button>()[0].performClick()
        // Finishing is the form's sign of a successful sign-in.
        until { login.isFinishing }
        val live = Robolectric.buildActivity(AdminActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        until { rows(live).isNotEmpty() }
        val texts = live.views<TextView>()
        // Printing only; which TextViews are shown depends on their order in the view tree.
        println("\n" + live.title + "\n" + texts[1].text.trim() + "\n" + texts[4].text)
        rows(live).forEach { println("  " + it.replace("\n", " | ")) }
    }
}
