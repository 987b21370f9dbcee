/*
 * Builds the sign-in form in code and signs in off the UI thread. A tap checks that both fields
 * are filled, disables the button and calls Api.login on a worker thread, then returns to the UI
 * thread to re-enable it. On success it opens AdminActivity and finishes itself; on failure it
 * shows either the server's reason or a generic connection message.
 */
package com.solrizo.drivertrack

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Sign in"
        val username = EditText(this).apply {
            hint = "Username"
            isSingleLine = true
        }
        val password = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val errorView = TextView(this).apply { setTextColor(0xFFB91C1C.toInt()) }
        val signIn = Button(this).apply { text = "Sign in" }
        signIn.setOnClickListener {
            // Only the username is trimmed; spaces in the password are kept as typed.
            val user = username.text.toString().trim()
            val pass = password.text.toString()
            if (user.isEmpty() || pass.isEmpty()) {
                errorView.text = "Enter your username and password."
                return@setOnClickListener
            }
            // Disabled until the result returns, so repeated taps cannot start a second sign-in in
            // parallel.
            signIn.isEnabled = false
            errorView.text = ""
            Thread {
                // Any exception other than ServerException, including AuthException and JSON
                // errors, is shown as the connection message.
                val problem = try {
                    Api.login(applicationContext, user, pass)
                    null
                } catch (e: ServerException) {
                    e.message
                } catch (e: Exception) {
                    "Cannot reach the server."
                }
                runOnUiThread {
                    signIn.isEnabled = true
                    if (problem == null) {
                        startActivity(Intent(this, AdminActivity::class.java))
                        // Finishing here means pressing back from the live screen does not return
                        // to the form.
                        finish()
                    } else errorView.text = problem
                }
            }.start()
        }

        // 20 dp in pixels; at density 2.0 that is 40 px of padding on each side.
        val p = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p, p, p)
            addView(username)
            addView(password)
            addView(signIn)
            addView(errorView)
        }
        setContentView(root)
        // Called after setPadding, so the 20 dp is kept as the base and the system bar insets are
        // added on top.
        padForSystemBars(root)
    }
}
