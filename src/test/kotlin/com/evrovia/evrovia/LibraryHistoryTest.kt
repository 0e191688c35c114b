/*
 * Drives the Library and History screens as a signed-up user. Books are added, removed and read
 * through the detail screen reached from Home's Popular row, and the tests check the lists'
 * titles, their order and the screens their rows and buttons lead to. Each test starts from a
 * cleared store and a fresh account. The payment screen that Home opens first is already taken off
 * the started-activity queue, so tap() answers only intents that the test's own taps start.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.rows
import com.evrovia.evrovia.TestSupport.tap
import com.evrovia.evrovia.TestSupport.titles
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The 4000dp-tall screen lets every list row be laid out at once, because rows() and titles() read
 * only the rows a RecyclerView has attached.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class LibraryHistoryTest {

    private lateinit var home: HomeActivity

    @Before fun setUp() {
        TestSupport.reset()
        home = open(TestSupport.signUp())
        next(home)
    }

    /**
     * Taps the view and answers the simple name of the screen it started, so ".HistoryActivity"
     * becomes "HistoryActivity". It throws when the tap starts nothing.
     */
    private fun screen(a: Activity, id: Int) = tap(a, id)!!.component!!.shortClassName.removePrefix(".")

    private fun library(): LibraryActivity = open(tap(home, R.id.navigation_library))

    /** Opens the book at the slot of Home's Popular row (book5, book3, book1) and taps the detail screen's button. */
    private fun onDetail(slot: Int, button: Int) {
        val cover = listOf(R.id.imageView, R.id.imageView2, R.id.imageView3)[slot]
        // The fifth child of Home's list is the Popular row; the cover chosen by slot opens that
        // book's detail screen.
        val detail = open<BookDetailActivity>(tap(home, rows(home, R.id.recyclerView)[4].findViewById(cover)))
        detail.findViewById<View>(button).performClick()
        idle()
        // A second passes between actions so each later add or read lies later in time, which the
        // newest-first checks rely on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    @Test
    fun libraryListsAddedBooksNewestFirstAndDropsRemovedOnes() {
        // Slots 0, 2 and 1 add book5, book1 and book3 in that order, so newest first reads book3,
        // book1, book5.
        for (slot in listOf(0, 2, 1)) onDetail(slot, R.id.add_to_library)
        var library = library()
        assertEquals(listOf("Inside the Busy Cell", "Letters in the Tower", "Notes from a Clear Night"), titles(library, R.id.lbrecyclerView))
        assertEquals("Priya Anand", rows(library, R.id.lbrecyclerView)[0].findViewById<TextView>(R.id.book_author).text)
        val detail = open<BookDetailActivity>(tap(library, rows(library, R.id.lbrecyclerView)[0]))
        assertEquals("book3", detail.intent.getStringExtra("bookId"))
        // Tapping the same button for a book already in the library takes it out again.
        detail.findViewById<View>(R.id.add_to_library).performClick()
        idle()
        library = library()
        assertEquals(listOf("Letters in the Tower", "Notes from a Clear Night"), titles(library, R.id.lbrecyclerView))
        assertEquals(listOf("HistoryActivity", "PaymentActivity", "HomeActivity", "CategoryActivity"),
            listOf(R.id.history, R.id.upgrade, R.id.navigation_home, R.id.navigation_explore).map { screen(library, it) })
    }

    @Test
    fun historyListsCompletedReadsNewestFirst() {
        onDetail(0, R.id.readbtn)
        onDetail(2, R.id.readbtn)
        // A book2 entry written straight into the store, and book1's content description removed,
        // leave the list as the two books read through the app, newest first: book1, then book5.
        FirebaseDatabase.getInstance().reference.child("user_book_history").child(FirebaseAuth.getInstance().currentUser!!.uid)
            .child("book2").setValue(BookHistory("book2", "Where the Old Roads Ran", "https://covers.example/book2.png", "", "", "", 1, 0, 0))
        FirebaseDatabase.getInstance().reference.child("content/book1/desc").removeValue()
        val history = library().let { open<HistoryActivity>(tap(it, R.id.history)) }
        assertEquals(listOf("Letters in the Tower", "Notes from a Clear Night"), titles(history, R.id.lbrecyclerView))
        assertEquals("book5", tap(history, rows(history, R.id.lbrecyclerView)[1])!!.getStringExtra("bookId"))
        assertEquals("LibraryActivity", screen(history, R.id.saved))
    }
}
