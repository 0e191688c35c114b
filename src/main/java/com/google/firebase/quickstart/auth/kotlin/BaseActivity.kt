/*
 * Gives every screen one optional progress bar. setProgressBar finds it by id after the layout is
 * set, and show and hide toggle it, doing nothing if none was set.
 */
package com.google.firebase.quickstart.auth.kotlin

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's screens share this: one progress bar per screen, shown while a request is pending.
 */
open class BaseActivity : AppCompatActivity() {

    private var progressBar: ProgressBar? = null

    fun setProgressBar(resId: Int) {
        progressBar = findViewById(resId)
    }

    fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        // GONE rather than INVISIBLE, so the bar also gives up its space.
        progressBar?.visibility = View.GONE
    }
}
