/*
 * Robolectric tests of the book detail screen. They cover its fields and related-book covers, and
 * the library toggle kept in step between the button and the overflow menu. They also cover the
 * reading and watching limits for unpaid users and the paid path to sending a book to a mock
 * server. Each test signs up fresh after TestSupport.reset() and checks the database nodes that
 * MUser writes.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.evrovia.evrovia.TestSupport.detail
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.signUp
import com.evrovia.evrovia.TestSupport.tap
import com.evrovia.evrovia.TestSupport.text
import com.evrovia.evrovia.TestSupport.toast
import com.evrovia.evrovia.TestSupport.valueAt
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.revenuecat.purchases.Purchases
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class BookDetailTest {
    @Before fun setUp() = TestSupport.reset()

    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid
    /**
     * Opens the spots menu and fires the item's click straight through the popup's listener. It
     * then lets pending work run and returns the next started intent.
     */
    private fun menu(a: android.app.Activity, id: Int): Intent? {
        a.findViewById<View>(R.id.spots).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        idle()
        return next(a)
    }
    private fun menuTitle() = ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.add_to_library).title.toString()

    @Test
    fun detailShowsBookAndRelatedBooks() {
        val d = detail(signUp(), "book4")
        assertEquals("The Patient Clock", text(d, R.id.name))
        // The title view uses the cerabold font.
        assertEquals("cerabold.ttf", shadowOf(d.findViewById<TextView>(R.id.name).typeface).fontDescription.familyName)
        assertEquals("Elena Marsh", text(d, R.id.author))
        assertEquals("A young clockmaker repairs a clock that seems to remember the past.", text(d, R.id.desc))
        val related = listOf(R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5)
        val ids = related.map { tap(d, it)?.getStringExtra("bookId") }
        // There are five cover slots but only four related books, so the spare slot starts
        // nothing, hence the null. The shown book is not among its own related books.
        assertEquals(setOf("book1", "book2", "book5", "book6", null), ids.toSet())
        // The buy button opens the book's stored buy URL as the intent data.
        assertEquals("https://shop.example/book4", tap(d, R.id.amazonbuy)!!.dataString)
        assertEquals(Intent.ACTION_CHOOSER, menu(d, R.id.share_with_friends)!!.action)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.watchbtn).visibility)
        // Removing book6's buy URL before opening it shows that the buy button hides when the URL
        // is absent. That book's watch and listen buttons are hidden too.
        FirebaseDatabase.getInstance().reference.child("books/book6/amazonBuyUrl").removeValue()
        val noMedia = open<BookDetailActivity>(tap(d, related[ids.indexOf("book6")])!!)
        assertEquals(View.GONE, noMedia.findViewById<View>(R.id.amazonbuy).visibility)
        assertEquals("A Town Beside the Harbor", text(noMedia, R.id.name))
        assertEquals(View.GONE, noMedia.findViewById<View>(R.id.watchbtn).visibility)
        assertEquals(View.GONE, noMedia.findViewById<View>(R.id.listenbtn).visibility)
    }

    @Test
    fun libraryButtonAndMenuFollowStoredState() {
        val d = detail(signUp(), "book4")
        assertEquals("Add to Library", text(d, R.id.add_to_library))
        tap(d, R.id.add_to_library)
        assertEquals("The Patient Clock", (valueAt("library/${uid()}/book4") as Map<*, *>)["title"])
        assertEquals("Remove from Library", text(d, R.id.add_to_library))
        // A fresh screen for the same intent reads the stored library entry, so its label starts
        // as Remove.
        val again = open<BookDetailActivity>(d.intent)
        assertEquals("Remove from Library", text(again, R.id.add_to_library))
        // Removing through the menu deletes the only entry, leaving the user's library node empty,
        // and relabels both the button and the menu item.
        menu(again, R.id.add_to_library)
        assertNull(valueAt("library/${uid()}"))
        assertEquals("Add to Library", text(again, R.id.add_to_library))
        assertEquals("Add to Library", menuTitle())
        // Adding again with the button also updates the menu item's title.
        tap(again, R.id.add_to_library)
        assertEquals("Remove from Library", menuTitle())
        menu(again, R.id.add_to_library)
        assertNull(valueAt("library/${uid()}"))
    }

    @Test
    fun unpaidUserReadsThreeTimesThenPays() {
        val d = detail(signUp(), "book3")
        // The first two reads open the text screen.
        repeat(2) { assertEquals(TextActivity::class.java.name, tap(d, R.id.readbtn)!!.component!!.className) }
        // The third read still opens, shows the stored body, brings the counter to 3 and writes a
        // history entry.
        val text = open<TextActivity>(tap(d, R.id.readbtn)!!)
        assertEquals((valueAt("books/book3/body")), text(text, R.id.body_text))
        assertEquals(3L, valueAt("users/${uid()}/userReads"))
        assertEquals("Inside the Busy Cell", (valueAt("user_book_history/${uid()}/book3") as Map<*, *>)["title"])
        // The fourth read goes to payment, and so does send-to-kindle from the menu for an unpaid
        // user.
        assertEquals(PaymentActivity::class.java.name, tap(d, R.id.readbtn)!!.component!!.className)
        assertEquals(PaymentActivity::class.java.name, menu(d, R.id.send_to_kindle)!!.component!!.className)
    }

    @Test
    fun watchOpensVideoAndWritesHistoryUntilFourWatches() {
        val d = detail(signUp(), "book3")
        val video = open<VideoActivity>(tap(d, R.id.watchbtn)!!)
        val shown = shadowOf(video.findViewById<VideoView>(R.id.video_view))
        // The view received the book's URL and was started.
        assertEquals("https://media.example/book3.mp4 ${ShadowVideoView.START}", "${shown.videoURIString} ${shown.currentVideoState}")
        assertEquals("book3", (valueAt("user_book_history/${uid()}/book3") as Map<*, *>)["id"])
        // Three more watches, four in all, still open the video, and the fifth goes to payment.
        repeat(3) { assertEquals(VideoActivity::class.java.name, tap(d, R.id.watchbtn)!!.component!!.className) }
        assertEquals(4L, valueAt("users/${uid()}/userWatches"))
        assertEquals(PaymentActivity::class.java.name, tap(d, R.id.watchbtn)!!.component!!.className)
    }

    @Test
    fun paidUserReadsFreelyAndSendsToKindle() {
        val home = open<HomeActivity>(signUp())
        val pay = open<PaymentActivity>(next(home)!!)
        // Makes the next purchase succeed, so the monthly button returns to Home as a paid user.
        Purchases.payNextPurchase()
        val paidHome = tap(pay, R.id.monthly_purchase)!!
        val d = detail(paidHome, "book3")
        // Four reads, one past the unpaid limit seen above, all open the text.
        repeat(4) { assertEquals(TextActivity::class.java.name, tap(d, R.id.readbtn)!!.component!!.className) }
        val server = MockWebServer()
        // One response is queued for each send: one after saving the address, and one from the
        // menu once an address is stored.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        server.start()
        // Points sends at the mock server for this test. The property is cleared in finally so
        // later tests are unaffected.
        System.setProperty("kindle.endpoint", server.url("/kindle").toString())
        try {
            val set = open<SetKindleActivity>(menu(d, R.id.send_to_kindle)!!)
            tap(set, R.id.save_kindle)
            assertEquals("Kindle email is required.", toast())
            // An empty address shows a toast and sends nothing.
            assertEquals(0, server.requestCount)
            set.findViewById<TextView>(R.id.kindle_email).text = "ann@kindle.example"
            tap(set, R.id.save_kindle)
            assertEquals("ann@kindle.example", valueAt("users/${uid()}/kindle"))
            assertEquals("The book was successfully sent to Kindle.", toast())
            // Once an address is saved, the menu sends directly and opens no screen.
            assertNull(menu(d, R.id.send_to_kindle))
            for (i in 1..2) {
                // Each send is a POST whose JSON body names the book and the user. Each request is
                // awaited for up to five seconds.
                val request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!
                assertEquals("POST /kindle", "${request.method} ${request.path}")
                val body = JSONObject(request.body.readUtf8())
                assertEquals(listOf("book3", uid()), listOf(body.getString("bookId"), body.getString("userId")))
            }
        } finally {
            System.clearProperty("kindle.endpoint")
            server.shutdown()
        }
    }
}
