/*
 * Plays the URL from the video extra in a VideoView with standard media controls, starting at
 * once.
 */
package com.evrovia.evrovia

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_video.*

/**
 * Plays a book's video, the "video" URL extra.
 */
class VideoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        video_view.setMediaController(MediaController(this))
        // The video extra must be present, because Uri.parse rejects null.
        video_view.setVideoURI(Uri.parse(intent.getStringExtra("video")))
        video_view.start()
    }
}
