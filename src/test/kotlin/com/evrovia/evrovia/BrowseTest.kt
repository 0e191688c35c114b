package com.evrovia.evrovia

import android.app.Activity
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class BrowseTest {

    @Before fun setUp() = TestSupport.reset()

    private fun home(): HomeActivity {
        val home = open<HomeActivity>(TestSupport.signUp())
        assertEquals(PaymentActivity::class.java.name, next(home)!!.component!!.className)
        return home
    }

    private fun rows(a: Activity, id: Int): RecyclerView {
        val rv = a.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return rv
    }

    private fun titles(a: Activity, id: Int = R.id.recyclerView): List<String> {
        val rv = rows(a, id)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.book_title).text.toString() }
    }

    @Test
    fun homeShowsRowsInOrderAndOpensBooksAndLists() {
        val home = home()
        val rv = rows(home, R.id.recyclerView)
        assertEquals(7, rv.childCount)
        val featured = rv.getChildAt(0)
        assertEquals("Inside the Busy Cell", featured.findViewById<TextView>(R.id.featured_title).text)
        featured.performClick()
        assertEquals("book3", next(home)!!.getStringExtra("bookId"))
        val shown = (1 until 7).map { i ->
            val row = rv.getChildAt(i)
            row.findViewById<TextView>(R.id.title).text.toString() to
                listOf(R.id.imageView, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5).joinToString(",") {
                    row.findViewById<View>(it).performClick(); next(home)!!.getStringExtra("bookId")!!.removePrefix("book")
                }
        }
        assertEquals(listOf("Video" to "5,4,3,2,1", "Audio" to "5,4,3,2,1", "New York Times Bestsellers" to "6,5,3,2,1",
            "Popular" to "5,3,1,6,2", "New" to "6,5,4,3,2", "Original Content" to "6,5,4,3,1"), shown)
        rv.getChildAt(4).findViewById<View>(R.id.view_all).performClick()
        val list = open<BookActivity>(next(home)!!)
        assertEquals(listOf("Notes from a Clear Night", "Inside the Busy Cell", "Letters in the Tower",
            "A Town Beside the Harbor", "Where the Old Roads Ran", "The Patient Clock"), titles(list))
        rows(list, R.id.recyclerView).getChildAt(3).performClick()
        assertEquals("book6", next(list)!!.getStringExtra("bookId"))
    }

    @Test
    fun homeButtonsAndNavigationOpenTheirScreens() {
        val home = home()
        fun opens(id: Int) = home.findViewById<View>(id).performClick().let { next(home)!!.component!!.className.substringAfterLast('.') }
        assertEquals(listOf("PaymentActivity", "SettingsActivity", "CategoryActivity", "LibraryActivity"),
            listOf(R.id.upgrade, R.id.settings, R.id.navigation_explore, R.id.navigation_library).map(::opens))
    }

    @Test
    fun categoryTapListsOnlyThatCategory() {
        val home = home()
        home.findViewById<View>(R.id.navigation_explore).performClick()
        val explore = open<CategoryActivity>(next(home)!!)
        val cats = rows(explore, R.id.cat_rv)
        assertEquals(listOf("Fiction", "History", "Science"), (0 until cats.childCount).map { (cats.getChildAt(it) as? TextView ?: cats.getChildAt(it).findViewById<TextView>(R.id.category_name)).text.toString() })
        cats.getChildAt(1).performClick()
        val list = open<BookActivity>(next(explore)!!)
        assertEquals(listOf("Where the Old Roads Ran", "The Patient Clock", "A Town Beside the Harbor"), titles(list))
        rows(list, R.id.recyclerView).getChildAt(1).performClick()
        assertEquals("book4", next(list)!!.getStringExtra("bookId"))
    }

    @Test
    fun searchNarrowsAsTypedAndOpensTheTappedResult() {
        val home = home()
        home.findViewById<View>(R.id.navigation_explore).performClick()
        val explore = open<CategoryActivity>(next(home)!!)
        explore.findViewById<SearchView>(R.id.searchView2).setQuery("WHIT", false)
        val search = open<SearchActivity>(next(explore)!!)
        fun shows(vararg expected: String) {
            repeat(200) { idle(); if (titles(search) == expected.toList()) return; Thread.sleep(10) }
            assertEquals(expected.toList(), titles(search))
        }
        fun type(text: String) = search.findViewById<SearchView>(R.id.searchView).setQuery(text, false)
        shows("Where the Old Roads Ran")
        type("clear"); shows("Notes from a Clear Night")
        rows(search, R.id.recyclerView).getChildAt(0).performClick()
        assertEquals("book5", next(search)!!.getStringExtra("bookId"))
        type(""); shows("Letters in the Tower", "Where the Old Roads Ran", "Inside the Busy Cell", "The Patient Clock",
            "Notes from a Clear Night", "A Town Beside the Harbor")
        type("zzz"); shows()
    }
}
