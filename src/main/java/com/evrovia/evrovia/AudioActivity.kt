/*
 * Plays one book's audio from the URI in the "audio" extra, with play and pause, 10-second skips
 * and a seek bar, and lets the user add the book to their library or remove it. onCreate reads the
 * intent extras, logs a Play event, reads the database once for the library entry and wires every
 * listener. The play button builds the MediaPlayer on its first tap and starts a handler loop that
 * refreshes the seek bar and time labels every second. The listeners share the working, pause and
 * removeFromLibrary flags. stop(), run from onStop, releases the player and ends the loop, so the
 * next play tap builds a fresh player.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.SeekBar
import android.widget.Toast

import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_audio.*

class AudioActivity : BaseActivity() {
    // Stays unset until the first play tap and is released by stop(), so every other use of it
    // either catches UninitializedPropertyAccessException and IllegalStateException or sits behind
    // the pause flag.
    lateinit var mediaPlayer : MediaPlayer
    var working = false
    var pause = false
    // Created with no Looper argument, so it posts to the main thread that builds the activity,
    // which lets the posted updates touch views.
    private var handler = Handler()
    // Reassigned by each initializeSeekBar call, and each run reposts whatever this field holds at
    // that moment.
    private lateinit var runnable : Runnable
    // True when the book is in the user's library. The one-time database read sets it, each
    // addToLibrary call flips it, and it decides whether the next tap removes or adds.
    private var removeFromLibrary = false

    // Acts only while audio plays or after a play tap. It releases the player, so the next play
    // tap builds a new one, and removes every posted seek bar update. The catches also cover a
    // player that an earlier stop() released.
    private fun stop() {
        try {
            if (mediaPlayer.isPlaying || pause == true) {
                pause = false
                seek_bar.progress = 0
                mediaPlayer.stop()
                mediaPlayer.reset()
                mediaPlayer.release()
                handler.removeCallbacksAndMessages(null)
                tv_pass.text = ""
                tv_due.text = ""
            }
        }
        catch (ignored: UninitializedPropertyAccessException) {

        }
        catch (ignored: IllegalStateException) {

        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends playback, and because pause is reset, the first play tap after
        // returning starts the track from the beginning with a new player.
        stop()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)

        setProgressBar(R.id.progressBar)

        // The "bookId" extra must be present, or the !! below throws NullPointerException before
        // anything is shown.
        var bookId = intent.getStringExtra("bookId")
        var map = HashMap<String, String>()
        map.put("bookId", bookId!!)
        map.put("userId", MUser.userId)

        FlurryAgent.logEvent("Play", map)

        title1.text = intent.getStringExtra("title")
        author.text = intent.getStringExtra("author")
        Picasso.get().load(intent.getStringExtra("image")).into(bookImage)


        //sets buttons to either libary or remove
        val ref = FirebaseDatabase.getInstance().reference
            .child("library").child(MUser.userId).child(bookId)

        // A single read, not a live listener: any value at library/<userId>/<bookId> means the
        // book is already saved. Later changes elsewhere are not reflected until the activity is
        // created again.
        ref.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    removeFromLibrary = true
                    addBtn.setImageResource(R.drawable.removebtn)
                }
                else {
                    removeFromLibrary = false
                    addBtn.setImageResource(R.drawable.plus)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("LibraryAudioActivity", "loadLibrary:onCancelled", databaseError.toException())
            }
        })

        addBtn.setOnClickListener{
            addToLibrary()
        }

        share.setOnClickListener{
            var sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "This is my text to send.")
                type = "text/plain"
            }
            var shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }


        // `working` drops taps that arrive while a tap is still being handled. `pause` is set by
        // the first handled tap until stop(): false builds a new player from the "audio" extra,
        // and true pauses it or resumes it if it is not playing.
        playBtn.setOnClickListener {
            if (!working) {
                working = true

                if (pause && mediaPlayer.isPlaying) {
                    playBtn.setImageResource(R.drawable.ic_play_circle_filled)
                    mediaPlayer.pause()
                }
                else {
                    playBtn.setImageResource(R.drawable.pausebtn)
                    if (pause) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition())
                        mediaPlayer.start()
                    }
                    else {
                        mediaPlayer = MediaPlayer.create(applicationContext, Uri.parse(intent.getStringExtra("audio")))
                        mediaPlayer.start()
                    }
                    // Runs on every start or resume, so the bar's maximum is taken from the
                    // current player's duration each time.
                    initializeSeekBar()
                    // On completion it only shows a toast, and the play icon and flags keep their
                    // values.
                    mediaPlayer.setOnCompletionListener(MediaPlayer.OnCompletionListener() {
                        Toast.makeText(this, "end", Toast.LENGTH_SHORT).show()
                    })
                }

                pause = true
                working = false
            }
        }


        prevBtn.setOnClickListener {
            if (!working) {
                working = true
                try {
                    // Moves 10,000 ms (10 s) back. Before the first play tap or after stop(), the
                    // exception is caught and the tap does nothing.
                    mediaPlayer.seekTo(mediaPlayer.currentPosition - 10000)
                }
                catch (ignored: UninitializedPropertyAccessException) {
                }
                catch (ignored: IllegalStateException) {
                }
                working = false
            }
        }

        nextBtn.setOnClickListener {
            if (!working) {
                working = true
                try {
                    // Moves 10 s forward and is guarded the same way as the back button.
                    mediaPlayer.seekTo(mediaPlayer.currentPosition + 10000)
                }
                catch (ignored: UninitializedPropertyAccessException) {
                }
                catch (ignored: IllegalStateException) {
                }
                working = false
            }
        }

        seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek. Progress set in code by the update loop or stop()
                // reports fromUser as false, so it does not feed back into seekTo.
                if (fromUser) {
                    try {
                        // Progress is in whole seconds, so a drag to 30 seeks to 30000 ms.
                        mediaPlayer.seekTo(progress * 1000)
                    }
                    catch (ignored : UninitializedPropertyAccessException) {
                    }
                    catch (ignored : IllegalStateException) {
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }


    // Sets the bar's range in whole seconds and posts a runnable that refreshes the bar and both
    // labels one second after each run. For a 125500 ms track at 75400 ms, max is 125, progress is
    // 75, elapsed reads "01:15" and the remaining 50 s read "00:50".
    fun initializeSeekBar() {
        seek_bar.max = mediaPlayer.seconds
        runnable =  object : Runnable {
            override fun run() {
                seek_bar.progress = mediaPlayer.currentSeconds
                val minutesPassed = mediaPlayer.currentSeconds / 60
                val secondsPassed = mediaPlayer.currentSeconds % 60

                // Values under 10 get a leading zero so the labels read mm:ss. Minutes of 100 or
                // more simply print three digits.
                val minutePassedPad = if (minutesPassed < 10) "0" else ""
                val secondPassedPad = if (secondsPassed < 10) "0" else ""
                tv_pass.text = "$minutePassedPad$minutesPassed:$secondPassedPad$secondsPassed"
                val seconds = mediaPlayer.seconds - mediaPlayer.currentSeconds
                val finalMinutes = seconds / 60
                val finalSeconds = seconds % 60

                val minutesPadding = if (finalMinutes < 10) "0" else ""
                val secondsPadding = if (finalSeconds < 10) "0" else ""

                val finalTime = "$minutesPadding$finalMinutes:$secondsPadding$finalSeconds"
                tv_due.text = finalTime
                // Posts the runnable field again, so the loop keeps running until stop() clears
                // the handler.
                handler.postDelayed(runnable, 1000)
            }
        }
        handler.postDelayed(runnable, 1000)
    }

    // Adds or removes the book based on the cached flag and swaps the icon before calling MUser.
    // The id, title, image and subtitle extras must be non-null, while author may be null.
    private fun addToLibrary() {
        val id = intent.getStringExtra("bookId")
        val title = intent.getStringExtra("title")
        val image = intent.getStringExtra("image")
        val subtitle = intent.getStringExtra("subtitle")
        val author = intent.getStringExtra("author")


        if (removeFromLibrary) {
            addBtn.setImageResource(R.drawable.plus)
            MUser.removeFromLibrary(id!!)
            Toast.makeText(applicationContext, "Successfully removed from library!" , Toast.LENGTH_SHORT).show()

        }
        else {
            addBtn.setImageResource(R.drawable.removebtn)
            // The Book fields not carried in the intent get fixed values: an empty description,
            // upload date 0 and star count 0.
            var book = Book(id!!, title!!, image!!, subtitle!!, author, "", 0, 0)
            MUser.addToLibrary(book)
            Toast.makeText(applicationContext, "Successfully added to library!" , Toast.LENGTH_SHORT).show()
        }

        // The flip follows either branch, so repeated taps alternate between adding and removing
        // without reading the database again.
        removeFromLibrary = !removeFromLibrary
    }
}


/**
 * Whole seconds, truncated: a duration of 125500 ms gives 125.
 */
val MediaPlayer.seconds:Int
get() {
    return this.duration / 1000
}

/**
 * Truncated the same way, so the seek bar and labels advance in one-second steps.
 */
val MediaPlayer.currentSeconds:Int
    get() {
        return this.currentPosition / 1000
    }
