/*
 * Robolectric tests of browsing: the Home rows and their covers, the view-all and category lists,
 * the upgrade prompt, and search. The h4000dp qualifier gives a very tall screen, so RecyclerView
 * lays out every Home row and each one can be found. Each test starts signed up on a fresh Home.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.rows
import com.evrovia.evrovia.TestSupport.tap
import com.evrovia.evrovia.TestSupport.titles
import com.google.firebase.database.FirebaseDatabase
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class BrowseTest {

    /**
     * Opened in setUp. Its first-showing upgrade intent stays pending until a test reads it with
     * next.
     */
    private lateinit var home: HomeActivity

    @Before fun setUp() {
        TestSupport.reset()
        home = open(TestSupport.signUp())
    }

    private fun explore(): CategoryActivity {
        // Discards that upgrade intent, so the explore tap's intent is the one opened.
        next(home)
        return open(tap(home, R.id.navigation_explore))
    }

    @Test
    fun homeShowsRowsInOrderAndOpensBooksAndLists() {
        next(home)
        val rows = rows(home)
        // The first row is the featured book.
        assertEquals("Inside the Busy Cell", rows[0].findViewById<TextView>(R.id.featured_title).text)
        assertEquals("book3", tap(home, rows[0])!!.getStringExtra("bookId"))
        val covers = listOf(R.id.imageView, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5)
        // Each expected entry is a row title followed by the digits of its five cover books' ids,
        // in cover order, with the "book" prefix stripped. For example, "Video 54321" means book5,
        // book4, book3, book2 and book1.
        assertEquals(listOf("Video 54321", "Audio 54321", "New York Times Bestsellers 65321", "Popular 53162", "New 65432",
            "Original Content 65431"), rows.drop(1).map { row ->
            row.findViewById<TextView>(R.id.title).text.toString() + " " +
                covers.joinToString("") { tap(home, row.findViewById(it))!!.getStringExtra("bookId")!!.removePrefix("book") }
        })
        // rows[4] is the Popular row, and view all lists its books in the order given.
        val list = open<BookActivity>(tap(home, rows[4].findViewById(R.id.view_all)))
        assertEquals(listOf("Notes from a Clear Night", "Inside the Busy Cell", "Letters in the Tower",
            "A Town Beside the Harbor", "Where the Old Roads Ran", "The Patient Clock"), titles(list))
        assertEquals("book6", tap(list, rows(list)[3])!!.getStringExtra("bookId"))
    }

    @Test
    fun rowsOfFewBooksAndBooksLackingAFieldShowWhatThereIs() {
        next(home)
        val books = FirebaseDatabase.getInstance().reference.child("books")
        // Removes two books' id fields, one subtitle and one category list, then opens a new Home
        // so its rows are built from the changed data.
        listOf("book4/id", "book5/id", "book6/subtitle", "book2/categories").forEach { books.child(it).removeValue() }
        val few = open<HomeActivity>(Intent(home, HomeActivity::class.java))
        val covers = listOf(R.id.imageView, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5)
        val popular = rows(few)[4]
        // Popular now has three books, so the last two slots are INVISIBLE rather than GONE and
        // keep their space.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE),
            covers.map { popular.findViewById<View>(it).visibility })
        // The third visible cover is the book whose categories were removed, and its detail still
        // opens.
        val noCategories = open<BookDetailActivity>(tap(few, popular.findViewById(R.id.imageView3)))
        assertEquals("Where the Old Roads Ran", TestSupport.text(noCategories, R.id.name))
        // The unfiltered list now shows only two books, while search below also keeps the book
        // without categories.
        assertEquals(listOf("Letters in the Tower", "Inside the Busy Cell"), titles(open<BookActivity>(Intent(home, BookActivity::class.java))))
        assertEquals(listOf("Letters in the Tower", "Where the Old Roads Ran", "Inside the Busy Cell"),
            titles(open<SearchActivity>(Intent(home, SearchActivity::class.java))))
    }

    @Test
    fun firstHomeOpensUpgradeOnceAndUpgradeHidesOncePaid() {
        // The first Home showing starts the upgrade screen.
        assertEquals(PaymentActivity::class.java.name, next(home)!!.component!!.className)
        // Each header and bottom-bar button starts its screen, compared here without the leading
        // dot of the short class name.
        assertEquals(listOf("PaymentActivity", "SettingsActivity", "CategoryActivity", "LibraryActivity"),
            listOf(R.id.upgrade, R.id.settings, R.id.navigation_explore, R.id.navigation_library).map {
                tap(home, it)!!.component!!.shortClassName.removePrefix(".")
            })
        val payment = open<PaymentActivity>(tap(home, R.id.upgrade))
        Purchases.payNextPurchase()
        val paid = open<HomeActivity>(tap(payment, R.id.monthly_purchase))
        // After paying, Home hides the upgrade button and starts no upgrade screen.
        assertEquals(View.GONE, paid.findViewById<View>(R.id.upgrade).visibility)
        assertNull(next(paid))
    }

    @Test
    fun categoryTapListsOnlyThatCategory() {
        val explore = explore()
        val cats = rows(explore, R.id.cat_rv)
        assertEquals(listOf("Fiction", "History", "Science"), cats.map { it.findViewById<TextView>(R.id.category_name).text.toString() })
        // cats[1] is the second category, and its list holds only that category's three books.
        val list = open<BookActivity>(tap(explore, cats[1]))
        assertEquals(listOf("Where the Old Roads Ran", "The Patient Clock", "A Town Beside the Harbor"), titles(list))
        assertEquals("book4", tap(list, rows(list)[1])!!.getStringExtra("bookId"))
        // The unfiltered list still has all six books.
        assertEquals(6, titles(open<BookActivity>(Intent(home, BookActivity::class.java))).size)
    }

    @Test
    fun searchNarrowsAsTypedAndOpensTheTappedResult() {
        val explore = explore()
        // Setting the text without submitting is enough to start the search screen with that text,
        // which then matches regardless of case.
        explore.findViewById<SearchView>(R.id.searchView2).setQuery("WHIT", false)
        val search = open<SearchActivity>(next(explore)!!)
        fun shows(vararg expected: String) {
            // Filtering runs off the main thread, so this polls up to 500 times 10 ms, about five
            // seconds. A final assert then reports any mismatch.
            repeat(500) { idle(); if (titles(search) == expected.toList()) return; Thread.sleep(10) }
            assertEquals(expected.toList(), titles(search))
        }
        fun type(text: String) = search.findViewById<SearchView>(R.id.searchView).setQuery(text, false)
        shows("Where the Old Roads Ran")
        type("clear"); shows("Notes from a Clear Night")
        assertEquals("book5", tap(search, rows(search)[0])!!.getStringExtra("bookId"))
        // Empty text brings back all six books in their stored order.
        type(""); shows("Letters in the Tower", "Where the Old Roads Ran", "Inside the Busy Cell", "The Patient Clock",
            "Notes from a Clear Night", "A Town Beside the Harbor")
        // Text that matches nothing leaves the list empty.
        type("zzz"); shows()
    }
}
