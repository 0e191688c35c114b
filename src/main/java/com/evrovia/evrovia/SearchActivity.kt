/*
 * Loads every book under the Firebase "books" node once and shows it in a list that the user can
 * filter with a search view. onCreate shows the progress bar and starts the read. When the data
 * returns, valid books are gathered and handed to SearchAdapter. The item clicks and query
 * listener are wired up only at that point, so input typed earlier is not filtered. A non-empty
 * "searchText" extra is applied as the first filter. Submitted queries are logged to Flurry, and a
 * failed read is logged and only hides the progress bar.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setProgressBar(R.id.progressBar)
        val booksReference= FirebaseDatabase.getInstance().reference.child("books")
        val context=this
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val bookList=ArrayList<Book>()
        // One intent is reused for every click, and putExtra replaces its bookId each time.
        val detailIntent=Intent(context, BookDetailActivity::class.java)
        showProgressBar()
        val listener=object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // If the node is missing, no adapter or listeners are set and the screen stays
                // empty once the progress bar hides.
                if (dataSnapshot.exists()) {
                    for (book in dataSnapshot.children) {
                        // A book that lacks one of these fields, or holds another type there, is
                        // skipped.
                        // Firebase returns whole numbers as Long.
                        val id=book.child("id").value as? String ?: continue
                        val title=book.child("title").value as? String ?: continue
                        val imageUrl=book.child("image").value as? String ?: continue
                        val author=book.child("author").value as? String ?: continue
                        val desc=book.child("desc").value as? String ?: continue
                        val subtitle=book.child("subtitle").value as? String ?: continue
                        val uploadDate=book.child("uploadDate").value as? Long ?: continue
                        val starCount=book.child("starCount").value as? Long ?: continue
                        // The arguments follow the same order PlayerActivity uses when it builds a
                        // Book: id, title, image, subtitle, author, desc, uploadDate, starCount.
                        bookList.add(Book(id,title,imageUrl,subtitle,author,desc,uploadDate,starCount))

                    }

                    val searchAdapter=SearchAdapter(bookList)

                    recyclerView.adapter=searchAdapter
                    if ((intent.hasExtra("searchText"))) {
                        if ((!intent.getStringExtra("searchText").isNullOrEmpty())) {
                            searchAdapter.filter.filter(intent.getStringExtra("searchText"))
                            // setQuery runs before the query listener is attached further down, so
                            // it does not trigger a second filter, and false means it is not
                            // submitted or logged.
                            searchView.setQuery(intent.getStringExtra("searchText"),false)
                            searchView.clearFocus()
                        }

                    }
                    searchAdapter.setOnItemClick { position, view ->
                        detailIntent.putExtra("bookId",searchAdapter.searchList[position].id)
                        startActivity(detailIntent)
                    }

                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                        override fun onQueryTextSubmit(query: String?): Boolean {
                            if (query!=null){
                                val flurryMap= HashMap<String,String>()
                                flurryMap.put("searchTerm",query)
                                flurryMap.put("UserId", MUser.getUserId())
                                FlurryAgent.logEvent("BookSearch",flurryMap)
                            }
                            // Returning false leaves the SearchView to perform its default submit
                            // action.
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            // This filters on every keystroke; a null text is passed straight to
                            // the filter.
                            searchAdapter.filter.filter(newText)
                            return false
                        }
                    })
                }

                hideProgressBar()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Getting Book failed, log a message
                Log.w("SearchActivity", "loadSearch:onCancelled", databaseError.toException())
                val flurryMap= HashMap<String,String>()
                flurryMap.put("ErrorType","SearchActivityCancelled")
                flurryMap.put("UserId", MUser.getUserId())
                // The message comes from the DatabaseError, converted to an exception.
                flurryMap.put("ErrorMessage",databaseError.toException().toString())
                FlurryAgent.logEvent("Error",flurryMap)
                hideProgressBar()
            }
        }
        // This is a single read, so books added afterward appear only when the screen is opened
        // again.
        booksReference.addListenerForSingleValueEvent(listener)
    }
}
