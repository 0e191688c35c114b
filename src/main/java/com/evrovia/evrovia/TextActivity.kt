/*
 * Reads the body extra once in onCreate and puts it in one text view. With no extra, the view
 * stays empty.
 */
package com.evrovia.evrovia

import android.os.Bundle
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_text.*

/**
 * Shows a book's text, the "body" extra.
 */
class TextActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        body_text.text = intent.getStringExtra("body")
    }
}
