package com.evrovia.evrovia

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class LibraryHistoryTest {

    private lateinit var home: HomeActivity

    @Before fun setUp() {
        TestSupport.reset()
        home = open(TestSupport.signUp())
        next(home)
    }

    private fun rows(a: Activity, id: Int = R.id.lbrecyclerView) =
        a.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun titles(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.book_title).text.toString() }

    private fun <T : Activity> tap(a: Activity, view: View = a.window.decorView, id: Int): T {
        view.findViewById<View>(id).performClick()
        idle()
        return open(next(a)!!)
    }

    /** Opens the book at the slot of Home's Popular row (book5, book3, book1, book6, book2) and taps the button. */
    private fun onDetail(slot: Int, button: Int) {
        val slots = listOf(R.id.imageView, R.id.imageView2, R.id.imageView3)
        val detail = tap<BookDetailActivity>(home, rows(home, R.id.recyclerView)[4], slots[slot])
        detail.findViewById<View>(button).performClick()
        idle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    @Test
    fun libraryListsAddedBooksNewestFirstAndDropsRemovedOnes() {
        onDetail(0, R.id.add_to_library)
        onDetail(2, R.id.add_to_library)
        onDetail(1, R.id.add_to_library)
        var library = tap<LibraryActivity>(home, id = R.id.navigation_library)
        assertEquals(listOf("Inside the Busy Cell", "Letters in the Tower", "Notes from a Clear Night"), titles(library))
        rows(library)[0].performClick()
        val detail = open<BookDetailActivity>(next(library)!!)
        assertEquals("book3", detail.intent.getStringExtra("bookId"))
        detail.findViewById<View>(R.id.add_to_library).performClick()
        idle()
        library = tap(home, id = R.id.navigation_library)
        assertEquals(listOf("Letters in the Tower", "Notes from a Clear Night"), titles(library))
        tap<HistoryActivity>(library, id = R.id.history)
    }

    @Test
    fun historyListsCompletedReadsNewestFirst() {
        onDetail(0, R.id.readbtn)
        onDetail(2, R.id.readbtn)
        FirebaseDatabase.getInstance().reference.child("user_book_history").child(FirebaseAuth.getInstance().currentUser!!.uid)
            .child("book2").setValue(BookHistory("book2", "Where the Old Roads Ran", "", "", "", "", 1, 0, 0))
        val library = tap<LibraryActivity>(home, id = R.id.navigation_library)
        val history = tap<HistoryActivity>(library, id = R.id.history)
        assertEquals(listOf("Letters in the Tower", "Notes from a Clear Night"), titles(history))
        rows(history)[1].performClick()
        assertEquals("book5", next(history)!!.getStringExtra("bookId"))
        tap<LibraryActivity>(history, id = R.id.saved)
    }
}
