/*
 * Shows a vertical list of books and opens BookDetailActivity with the tapped book's id. The books
 * come from one of two sources. If the launching Intent carries a "list" extra, the books come
 * from that extra. Otherwise they come from a single read of the "books" node in Firebase, which
 * is filtered by a "category" extra when one is present. The progress bar is shown only around the
 * Firebase read and is hidden whether the read succeeds or is cancelled.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.evrovia.evrovia.com.evrovia.evrovia.BookAdapter

class BookActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book)

        setProgressBar(R.id.progressBar)

        // Initialize Database
        val database = FirebaseDatabase.getInstance()
        // Only the Firebase branch below reads this reference; the list-extra path never touches
        // the database.
        val databaseReference = database.reference.child("books")


        // Initialize Views
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val bookList = ArrayList<Book>()
        // A single Intent is reused for every tap, and each tap overwrites its "bookId" extra
        // before starting the activity.
        val bookDetailIntent = Intent(this, BookDetailActivity::class.java)


        // A passed-in list takes priority over Firebase, so this path makes no network read and
        // shows no progress bar.
        if (intent.getParcelableArrayListExtra<Book?>("list") != null) {
            val list = intent.getParcelableArrayListExtra<Book?>("list") as ArrayList<Book>
            for (book in list) {
                // Each copy keeps id, title, image, subtitle and desc but sets author to null and
                // uploadDate and starCount to 0, so the adapter gets partial books here.
                bookList.add(
                        Book(book.id, book.title, book.image, book.subtitle, null,
                                book.desc, 0, 0)
                )
            }
            val adapter = BookAdapter(bookList)
            recyclerView.adapter=adapter
            // Indexing list by position matches bookList because bookList was filled from list one
            // to one, in the same order.
            adapter.setOnItemClick { position, view ->
                bookDetailIntent.putExtra("bookId", list[position].id)
                startActivity(bookDetailIntent)
            }
        } else {
            showProgressBar()
            // Data from Firebase
            databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for (postSnapshot in dataSnapshot.children) {
                            // A book that lacks one of these fields, or holds another type there,
                            // is skipped.
                            val id = postSnapshot.child("id").value as? String ?: continue
                            val title = postSnapshot.child("title").value as? String ?: continue
                            val image = postSnapshot.child("image").value as? String ?: continue
                            val subtitle = postSnapshot.child("subtitle").value as? String ?: continue
                            val author = postSnapshot.child("author").value as? String ?: continue
                            val desc = postSnapshot.child("desc").value as? String ?: continue
                            val uploadDate = postSnapshot.child("uploadDate").value as? Long ?: continue
                            val starCount = postSnapshot.child("starCount").value as? Long ?: continue
                            val categories = postSnapshot.child("categories").value as? ArrayList<String> ?: continue


                            // With a category extra, a book is kept only if its categories contain
                            // that exact string. For category "history", a book tagged ["history",
                            // "art"] is added and one tagged ["art"] is not.
                            if (intent.getStringExtra("category") != null) {
                                // Calls book by category
                                if (categories.contains(intent.getStringExtra("category")!!)) {
                                    // Add to book list
                                    bookList.add(Book(id, title, image, subtitle, author, desc, uploadDate, starCount))
                                }
                            }
                            // Without a category extra, every book that passed the field checks
                            // above is added.
                            if (intent.getStringExtra("category") == null) {
                                // Add to book list
                                bookList.add(Book(id, title, image, subtitle, author, desc, uploadDate, starCount))
                            }
                        }

                        // The adapter is created only after the whole snapshot has been read, so
                        // the list appears in one step.
                        val adapter = BookAdapter(bookList)
                        recyclerView.adapter=adapter
                        adapter.setOnItemClick { position, view ->
                            bookDetailIntent.putExtra("bookId", bookList[position].id)
                            startActivity(bookDetailIntent)
                        }
                    }
                    // This also runs when the "books" node does not exist; in that case no adapter
                    // is set and the list stays empty.
                    hideProgressBar()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.w("Book", "loadBook:onCancelled", databaseError.toException())
                    // The Flurry parameters are a fixed error type, the current user id from
                    // MUser, and the exception text.
                    val params = HashMap<String, String>()
                    params["ErrorType"] = "BookActivityCancelled"
                    params["UserId"] = MUser.userId
                    params["ErrorMessage"] = databaseError.toException().toString()
                    FlurryAgent.logEvent("Error", params)
                    hideProgressBar()
                }
            })
        }
    }
}
