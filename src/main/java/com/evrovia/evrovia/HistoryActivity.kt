/*
 * Shows the user's reading history as a list of completed books, newest completion first, and a
 * tap opens BookDetailActivity for that book. onCreate sets up the upgrade button, the bottom
 * navigation and a link to the library. It then chains two one-time Realtime Database reads: the
 * whole content node is parsed into a map of Book by id, and only after that is the
 * user_book_history entry for the current user read and turned into the list. A failure in either
 * read is logged locally and sent to Flurry as an Error event with the user id and the message.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flurry.android.FlurryAgent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.evrovia.evrovia.com.evrovia.evrovia.HistoryAdapter

class HistoryActivity : BaseActivity(){

    /**
     * Same mapping as the other screens: each known tab starts its activity, and an unknown id
     * returns false without navigating.
     */
    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
            when(menuItem.getItemId()) {
                R.id.navigation_home -> {
                    startActivity(Intent(this@HistoryActivity, HomeActivity::class.java))
                }
                R.id.navigation_library -> {
                    startActivity(Intent(this@HistoryActivity, LibraryActivity::class.java))
                }
                R.id.navigation_explore -> {
                    startActivity(Intent(this@HistoryActivity, CategoryActivity::class.java))
                }
                else -> {return false}
            }
            return false
        }

    }
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // Paid users have the upgrade button hidden. Other users get a click that opens
        // PaymentActivity.
        if (MUser.isPaid()) {
            val v = findViewById<Button>(R.id.upgrade)
            v.visibility = View.GONE
        } else {
            findViewById<Button>(R.id.upgrade)
                .setOnClickListener {
                    val intent = Intent(this, PaymentActivity::class.java)
                    startActivity(intent)
                }

        }
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // The library tab is shown as checked, so this screen appears under the library section of
        // the bar.
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_library).setChecked(true)
        // The saved label switches to LibraryActivity, the other view of the library.
        findViewById<TextView>(R.id.saved).setOnClickListener{
            startActivity(Intent(this@HistoryActivity, LibraryActivity::class.java))
        }

        val rv = findViewById<RecyclerView>(R.id.lbrecyclerView)
        val ctx = this
        rv.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        // Filled only inside the history callback, with entries that have a completion date. It is
        // sorted there before display.
        val sortedContent = ArrayList<BookHistory>()
        // One Intent is reused for every tap, and putExtra replaces the previous bookId each time.
        val bookContentIntent = Intent(ctx, BookDetailActivity::class.java)
        // Keyed by the book id. When two content entries share an id, the later one replaces the
        // earlier.
        val bookContent = mutableMapOf<String,Book>()


        //get all book details from the database
        // The history read is issued only inside this callback, so it runs after the content has
        // loaded. If "content" is missing or the read fails, the history is never requested and
        // the list stays empty.
        val bookContentReference = FirebaseDatabase.getInstance().reference.child("content")
        val bookContentListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                //Get the book content
                if (dataSnapshot.exists())
                {
                    for ( content in dataSnapshot.children)
                    {
                        // An entry that lacks one of these fields, or holds another type there,
                        // is skipped. Whole numbers from Realtime Database come back as Long, so
                        // a fractional uploadDate or starCount also skips the entry.
                        val bookId = content.child("id").value as? String ?: continue
                        val bookTitle = content.child("title").value as? String ?: continue
                        val bookImage = content.child("image").value as? String ?: continue
                        val bookSubtitle = content.child("subtitle").value as? String ?: continue
                        val bookAuthor = content.child("author").value as? String ?: continue
                        val bookDesc = content.child("desc").value as? String ?: continue
                        val uploadDate = content.child("uploadDate").value as? Long ?: continue
                        val starCount = content.child("starCount").value as? Long ?: continue
                        // Retrieve book info
                        val book = Book(bookId, bookTitle, bookImage, bookSubtitle, bookAuthor, bookDesc, uploadDate, starCount)
                        // put replaces any Book already stored under this id.
                        bookContent.put(bookId,book)
                    }

                    //get the user's reading history
                    val bookReference = FirebaseDatabase.getInstance().reference.child("user_book_history")
                        .child(MUser.userId)
                    // Reads user_book_history under MUser.userId once. Each child there is one
                    // history record for that user.
                    val bookListener = object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists())
                            {
                                val history =  dataSnapshot.children
                                // count only guards against an empty node. The loop below asks the
                                // snapshot for its children again rather than reusing the counted
                                // iterable.
                                var count= history.count()
                                //history entries exist
                                if (count > 0) {
                                    for (bk in dataSnapshot.children) {
                                        // Firebase maps the child's fields onto BookHistory by
                                        // name. The result is null when the child holds no value.
                                        val bookHistory = bk.getValue(BookHistory::class.java)
                                        // Records with a null or empty id are skipped before any
                                        // field is read.
                                        if (!bookHistory?.id.isNullOrEmpty()) {
                                            if (bookHistory != null) {
                                                var readDate = bookHistory.completedDate
                                                // Only records with a completedDate above zero reach
                                                // the list. A record with 0 is dropped.
                                                if (readDate >0) {
                                                    // The copy keeps id, title, image, subtitle, author,
                                                    // uploadDate and completedDate, with null as the
                                                    // sixth argument and 0 as the eighth.
                                                    sortedContent.add(
                                                        BookHistory(bookHistory.id,
                                                            bookHistory.title,
                                                            bookHistory.image,
                                                            bookHistory.subtitle,
                                                            bookHistory.author,
                                                            null,
                                                            bookHistory.uploadDate,
                                                            0,
                                                            readDate)
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Most recently completed first
                                    val sortedList = ArrayList(sortedContent.sortedWith(compareBy { -it.completedDate }))
                                    // The comparator sorts by the negated date. For example,
                                    // completedDate values 300, 100 and 200 give keys -300, -100
                                    // and -200, which puts the rows in the order 300, 200, 100. If
                                    // every record was filtered out, the adapter still gets an
                                    // empty list.
                                    var bookAdapter = HistoryAdapter(sortedList)
                                    rv.adapter = bookAdapter
                                    // pos indexes sortedList, the same list the adapter shows, so
                                    // the tapped row's id becomes the bookId extra.
                                    bookAdapter.setOnItemClick { pos, view ->
                                        bookContentIntent.putExtra("bookId", sortedList[pos].id)
                                        startActivity(bookContentIntent)
                                    }

                                }
                            }

                        }

                        // On failure the recycler view keeps no adapter, and the error is sent to
                        // Flurry with the HistoryActivityCancelled label.
                        override fun onCancelled(databaseError: DatabaseError) {
                            Log.w("History", "loadHistory:onCancelled", databaseError.toException())
                            var eventParams = HashMap<String, String?>()
                            eventParams.put("ErrorType", "HistoryActivityCancelled")
                            eventParams.put("UserId", MUser.userId)
                            eventParams.put("ErrorMessage", databaseError.toException().toString())
                            FlurryAgent.logEvent("Error", eventParams);

                        }

                    }
                    bookReference.addListenerForSingleValueEvent(bookListener)


                }

            }

            // A failed content read stops the chain here, so the history is never requested. The
            // event is labelled BookActivityCancelled.
            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("Book", "loadBook:onCancelled", databaseError.toException())
                var eventParams = HashMap<String, String?>()
                eventParams.put("ErrorType", "BookActivityCancelled")
                eventParams.put("UserId", MUser.userId)
                eventParams.put("ErrorMessage", databaseError.toException().toString())
                FlurryAgent.logEvent("Error", eventParams);
            }

        }
        // Starts the chain. Everything after it runs in the callbacks once the content node
        // arrives.
        bookContentReference.addListenerForSingleValueEvent(bookContentListener)


    }

}
