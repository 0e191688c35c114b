/*
 * A single button that signs out and opens the login screen.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_settings.*

/**
 * Opened from Home's settings icon: signs out and returns to the login screen.
 */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        sign_out.setOnClickListener {
            // Sign-out happens before the login screen starts, so that screen opens with no
            // current user.
            auth.signOut()
            val intent = Intent(this, LoginActivity::class.java)
            // Starting LoginActivity in a new, cleared task drops every earlier screen, so Back
            // cannot return to a signed-in one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
