/*
 * Checks the two listening screens reached from a book's detail screen. PlayerActivity binds the
 * player service, and its view plays the book's audio URL. Its buttons toggle the book in the
 * user's library and open the book's text. Each Listen tap is counted in userPlays, and once four
 * are used the next tap opens payment. AudioActivity drives an Android MediaPlayer, here
 * Robolectric's shadow, through play, pause, ten-second skips, seeking and release when the screen
 * is left.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.evrovia.evrovia.TestSupport.detail
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.signUp
import com.evrovia.evrovia.TestSupport.tap
import com.evrovia.evrovia.TestSupport.text
import com.evrovia.evrovia.TestSupport.valueAt
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListenTest {
    // Binds PlayerActivity to the real PlayerService with the intent it sends, as Android does.
    @Before fun setUp() { TestSupport.reset(); System.setProperty("robolectric.bindRealServices", "true") }
    /**
     * Clearing the property keeps real service binding from carrying over to tests that run later
     * in the same process.
     */
    @After fun tearDown() { System.clearProperty("robolectric.bindRealServices") }

    /**
     * The current user's library entry for book3: a map with its title while saved, and null once
     * removed.
     */
    private fun library() = valueAt("library/${FirebaseAuth.getInstance().currentUser!!.uid}/book3")

    @Test
    fun listenPlaysAudioFourTimesThenPays() {
        val d = detail(signUp(), "book3")
        // idle() lets the binding to the player service complete, so the view has a player to
        // check.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, tap(d, R.id.listenbtn)).setup().also { idle() }
        val player = screen.get()
        val view = player.findViewById<PlayerView>(R.id.player_view)
        assertEquals("https://media.example/book3.mp3", view.player!!.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(view.isControllerVisible)
        assertEquals("Inside the Busy Cell / Priya Anand", text(player, R.id.title1) + " / " + text(player, R.id.author))
        tap(player, R.id.addBtn)
        assertEquals("Inside the Busy Cell", (library() as Map<*, *>)["title"])
        assertEquals(R.drawable.icon_removelib, shadowOf(player.findViewById<ImageView>(R.id.addBtn).drawable).createdFromResId)
        tap(player, R.id.addBtn)
        assertNull(library())
        assertEquals(valueAt("books/book3/body"), tap(player, R.id.bookBtn)!!.getStringExtra("body"))
        screen.pause().stop().destroy()
        // Destroying the screen must unbind it from the service, leaving no connection behind.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.isEmpty())
        repeat(3) { assertEquals(PlayerActivity::class.java.name, tap(d, R.id.listenbtn)!!.component!!.className) }
        // The first listen plus the three above make four plays, so the fifth tap goes to payment
        // instead of the player.
        assertEquals(4L, valueAt("users/${FirebaseAuth.getInstance().currentUser!!.uid}/userPlays"))
        assertEquals(PaymentActivity::class.java.name, tap(d, R.id.listenbtn)!!.component!!.className)
    }

    @Test
    fun audioScreenPlaysPausesSeeksAndSaves() {
        val d = detail(signUp(), "book3")
        val listen = tap(d, R.id.listenbtn)!!
        // Robolectric's MediaPlayer shadow plays a source only once media info is registered for
        // it: here 200 000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(listen.getStringExtra("audio")), ShadowMediaPlayer.MediaInfo(200_000, 0))
        val screen = Robolectric.buildActivity(AudioActivity::class.java, Intent(d, AudioActivity::class.java).putExtras(listen)).setup()
        val a = screen.get().also { idle() }
        tap(a, R.id.playBtn)
        val media = a.mediaPlayer
        // EMULATE makes calls in the wrong state fail as they would on a device, instead of being
        // ignored silently.
        shadowOf(media).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        assertEquals(State.STARTED, shadowOf(media).state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        // After 65 s of play, the passed time reads 01:05 and the remaining 200 − 65 = 135 s reads
        // 02:15.
        assertEquals("01:05 02:15", text(a, R.id.tv_pass) + " " + text(a, R.id.tv_due))
        tap(a, R.id.playBtn)
        assertEquals(State.PAUSED, shadowOf(media).state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        tap(a, R.id.playBtn)
        // The 30 s spent paused don't count: play resumes the same player at 65 s.
        assertSame(media, a.mediaPlayer)
        assertEquals(State.STARTED, shadowOf(media).state)
        assertEquals(65, media.currentPosition / 1000)
        tap(a, R.id.nextBtn)
        // Next skips ahead 10 s (65 to 75), and previous goes back 10 s.
        assertEquals(75, media.currentPosition / 1000)
        tap(a, R.id.prevBtn)
        assertEquals(65, media.currentPosition / 1000)
        val seek = a.findViewById<SeekBar>(R.id.seek_bar)
        // The bar's range is the 200 000 ms duration in seconds. A user change to 60 seeks the
        // player to 60 s.
        assertEquals(200, seek.max)
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 60, true).also { idle() }
        assertEquals(60, media.currentPosition / 1000)
        tap(a, R.id.addBtn)
        assertEquals("Inside the Busy Cell", (library() as Map<*, *>)["title"])
        tap(a, R.id.addBtn)
        assertNull(library())
        // Paused, the screen is left twice around a return: the player is released once, and the
        // controls no longer reach it until play builds a new one.
        tap(a, R.id.playBtn)
        screen.pause().stop()
        assertEquals(State.END, shadowOf(media).state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        screen.restart().resume().pause().stop()
        listOf(R.id.prevBtn, R.id.nextBtn).forEach { tap(a, it) }
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 30, true)
        tap(a, R.id.playBtn)
        assertEquals(State.STARTED, shadowOf(a.mediaPlayer).state)
    }
}
