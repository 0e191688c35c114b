/*
 * Checks the entered address, then saves it through MUser and passes the intent's bookId to
 * sendToKindle before closing.
 */
package com.evrovia.evrovia

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_set_kindle.*

/**
 * Asks for the user's Kindle address, saves it to the user's record, then sends the "bookId"
 * book there.
 */
class SetKindleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_kindle)
        save_kindle.setOnClickListener {
            val address = kindle_email.text.toString()
            // Empty input only shows a toast and keeps the screen open, so nothing is saved or
            // sent.
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(baseContext, "Kindle email is required.", Toast.LENGTH_SHORT).show()
            } else {
                MUser.saveKindle(address)
                // The launching intent must carry bookId, or this line throws.
                sendToKindle(intent.getStringExtra("bookId")!!)
                finish()
            }
        }
    }
}
