// Replacement for the player library's bound service (the library is not served): it plays the
// bind intent's "audio" URL with a real ExoPlayer that holds audio focus.
package com.beraldo.playerlib

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes

/**
 * Binding creates an ExoPlayer for the intent's "audio" extra with audio focus and starts it; the
 * holder hands it out, and unbinding or destroying releases it.
 */
class PlayerService : Service() {

    private var player: SimpleExoPlayer? = null

    inner class PlayerHolder {
        fun getAudioFocusPlayer(): SimpleExoPlayer = player!!
    }

    inner class PlayerServiceBinder : Binder() {
        fun getPlayerHolderInstance(): PlayerHolder = PlayerHolder()
    }

    override fun onBind(intent: Intent): IBinder {
        if (player == null) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_SPEECH)
                .build()
            player = SimpleExoPlayer.Builder(this).build().apply {
                setAudioAttributes(audioAttributes, true)
                setMediaItem(MediaItem.fromUri(intent.getStringExtra("audio") ?: ""))
                prepare()
                playWhenReady = true
            }
        }
        return PlayerServiceBinder()
    }

    override fun onUnbind(intent: Intent): Boolean {
        release()
        return false
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun release() {
        player?.release()
        player = null
    }
}
