/*
 * Tests the sign-in flow through the activities and the Api session flags. Without a session, the
 * admin screen hands off to the login screen. The login screen shows distinct errors for a missing
 * field, wrong credentials and an unreachable server, and on success opens the admin screen as a
 * regular, writable admin. Logging out, or a server that no longer knows the token, ends the
 * session.
 */
package com.solrizo.drivertrack

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

class SignInTest : AppTest() {
    /** The start without a session opens the sign-in screen; asserts that it went there. */
    private fun startsAtSignIn() = Robolectric.buildActivity(AdminActivity::class.java).setup().get().let {
        assertTrue(it.isFinishing)
        shadowOf(it).nextStartedActivity.also { i -> assertEquals(LoginActivity::class.java.name, i.component!!.className) }
    }

    @Test fun signIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java, startsAtSignIn()).setup().get()
        val (user, pass) = login.views<EditText>()
        // The error label is the first TextView that is neither an input nor a button. Because
        // submit waits for this label's text, an expected empty string means the sign-in
        // succeeded.
        val error = login.views<TextView>().first { it !is EditText && it !is Button }
        fun submit(u: String, p: String, expected: String) {
            user.setText(u); pass.setText(p)
            login.views<Button>()[0].performClick()
            until { error.text == expected }
        }
        submit("alice", "", "Enter your username and password.")
        submit("alice", "wrong-pass", "Wrong username or password.")
        submit("alice", "alice-secret", "")
        until { login.isFinishing }
        assertEquals(AdminActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(Api.loggedIn && !Api.isSuper && !Api.readOnly)
        server.stop()
        submit("alice", "alice-secret", "Cannot reach the server.")
    }

    @Test fun logOutEndsTheSession() {
        click(signIn("alice"), 1)
        until { !Api.loggedIn }
        startsAtSignIn()
    }

    @Test fun expiredSessionSignsOut() {
        val a = signIn("alice")
        server.stop()
        // A new server starts with an empty session map, so the token already held is now answered
        // with 401, and the app has to drop back to the login screen.
        server = StandInServer()   // knows no session
        Api.baseUrl = server.url
        until { a.isFinishing }
        assertFalse(Api.loggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
