/*
 * Builds the library screen: paid users get no upgrade button, while others get one that opens
 * PaymentActivity. The bottom navigation and history link are wired next. Then the books under the
 * user's library node are read once from Firebase, converted to Book, sorted newest first and
 * shown in a vertical RecyclerView. Tapping a row opens BookDetailActivity with that book's id. A
 * failed read is logged and reported to Flurry as an "Error" event.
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
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.evrovia.evrovia.com.evrovia.evrovia.LibraryAdapter

class LibraryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)

        // MUser.isPaid is read once here, so a payment made while this screen is open does not
        // hide the button until the activity is created again.
        if(MUser.isPaid){
            val upgradeBtn: Button = findViewById(R.id.upgrade)
            upgradeBtn.visibility = View.GONE
        }else{
            val upgradeBtn: Button = findViewById(R.id.upgrade)
            upgradeBtn.setOnClickListener {
                val intent = Intent(this, PaymentActivity::class.java)
                startActivity(intent)
            }
        }
        // designs bottom navigation view
        val arg = resources.getDimension(R.dimen.roundcorner)
        val navigationView : BottomNavigationView = findViewById(R.id.navigation)
        // The cast expects the navigation view's background to be a MaterialShapeDrawable and
        // throws ClassCastException otherwise.
        val bottomNavigationViewBackground = navigationView.background as MaterialShapeDrawable
        // The shape model is rebuilt from its own builder with no changes applied, so the shape
        // stays as it was.
        bottomNavigationViewBackground.shapeAppearanceModel =
            bottomNavigationViewBackground.shapeAppearanceModel.toBuilder().build()


        // select library as the tab
        findViewById<BottomNavigationView>(R.id.navigation)
            .setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Checks the library item so this tab shows as the current one when the screen opens.
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_library).isChecked = true
        findViewById<TextView>(R.id.history).setOnClickListener {
            startActivity(Intent(this@LibraryActivity, HistoryActivity::class.java))
        }

        // Reads from the path library/<userId>, so MUser.userId must already be set when this
        // activity starts.
        val mDatabase = FirebaseDatabase.getInstance().reference.child("library").child(MUser.userId)
        val mContext = this@LibraryActivity
        val libraryRecyclerView = findViewById<RecyclerView>(R.id.lbrecyclerView)
        libraryRecyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        // Filled inside the listener callback, one entry per child that maps to a LibraryBook.
        var libraryBooks = ArrayList<Book>()
        // moves to book detail activity
        val intent = Intent(mContext, BookDetailActivity::class.java)

        val libraryListener =  object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // When the node is missing or has no children, no adapter is attached and the list
                // stays empty.
                if (dataSnapshot.exists()) {
                    val count = dataSnapshot.childrenCount
                    if(count > 0){
                        for (librarySnapshot in dataSnapshot.children) {
                            // Children that cannot be mapped to LibraryBook come back as null and
                            // are skipped.
                            val libraryBook = librarySnapshot.getValue(LibraryBook::class.java)
                            if(libraryBook != null) {
                                val id : String = libraryBook.id
                                val title : String = libraryBook.title
                                val image : String = libraryBook.image
                                val subtitle : String = libraryBook.subtitle
                                val author : String = libraryBook.author
                                val desc : String = libraryBook.desc
                                val uploadDate : Long = libraryBook.uploadDate

                                val book = Book(id, title, image, subtitle, author, desc, uploadDate, 0)
                                libraryBooks.add(book)
                            }
                        }
                        // Negating uploadDate sorts in descending order: dates 100 and 200 become
                        // -100 and -200, and since -200 is smaller, the book dated 200 comes
                        // first.
                        var sortedLibraryBooks =
                            libraryBooks.sortedWith(Comparator { a, b -> compareValues(-a.uploadDate, -b.uploadDate) })
                        val libraryArrayList = ArrayList<Book>(sortedLibraryBooks)
                        // The adapter gets the sorted copy, so a click position indexes
                        // libraryArrayList and not the unsorted libraryBooks.
                        val adapter = LibraryAdapter(libraryArrayList, this@LibraryActivity)
                        findViewById<RecyclerView>(R.id.lbrecyclerView).adapter = adapter
                        // calls book detail with id of list item clicked
                        adapter.setOnItemClick { position, v ->
                            intent.putExtra("bookId", libraryArrayList[position].id)
                            // Starts the detail screen for the tapped book, for example the newest
                            // one when position is 0.
                            startActivity(intent)
                        }
                    }
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
                // Failed to read value
                Log.w("Library", "loadLibrary:onCancelled", databaseError.toException())
                // These are the Flurry event parameters: a fixed error type, the user id and the
                // exception text.
                val eventParams: MutableMap<String, String> = HashMap()
                eventParams["ErrorType"] = "LibraryActivityCancelled"
                eventParams["UserId"] = MUser.userId
                eventParams["ErrorMessage"] = databaseError.toException().toString()
                FlurryAgent.logEvent("Error", eventParams)
            }
        }
        // A single-value read fires once, so later changes in the database do not refresh this
        // list.
        mDatabase.addListenerForSingleValueEvent(libraryListener)
    }

    // manages bottom navigational buttons
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        // Every known item starts a new activity, including LibraryActivity itself when the
        // library tab is chosen again.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.getItemId()) {
                    R.id.navigation_library -> {
                    val intent = Intent(this@LibraryActivity, LibraryActivity::class.java)
                    startActivity(intent)
                }
                R.id.navigation_home -> {
                    val intent = Intent(this@LibraryActivity, HomeActivity::class.java)
                    startActivity(intent)
                }
                R.id.navigation_explore -> {
                    val intent = Intent(this@LibraryActivity, CategoryActivity::class.java)
                    startActivity(intent)
                }
            }
            // Returning false tells BottomNavigationView not to show the tapped item as selected.
            return false
        }
    }

}
