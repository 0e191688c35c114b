/*
 * Shows the explore screen: a vertical list of category names, read once from the categories node
 * of Firebase Realtime Database, where tapping a name opens BookActivity with that name as the
 * category extra. onCreate sets the screen up in order: the upgrade button by paid status, a
 * search box that hands its text to SearchActivity, the bottom navigation bar, and then the
 * database read. The progress bar is shown before the read and hidden in both result callbacks.
 * The adapter is built only inside the data callback, so the list stays empty until the read
 * returns.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.SearchView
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
import com.evrovia.evrovia.com.evrovia.evrovia.CategoryAdapter

class CategoryActivity : BaseActivity(){

    /**
     * Maps the three bottom-navigation ids to their activities by starting a new activity for
     * each. Any other id returns false without navigating.
     */
    private val mOnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
            when(menuItem.getItemId()) {
                R.id.navigation_home -> {
                    startActivity(Intent(this@CategoryActivity, HomeActivity::class.java))
                }
                R.id.navigation_library -> {
                    startActivity(Intent(this@CategoryActivity, LibraryActivity::class.java))
                }
                R.id.navigation_explore -> {
                    startActivity(Intent(this@CategoryActivity, CategoryActivity::class.java))
                }
                else -> {return false}
            }
            return false
        }

    }
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        setProgressBar(R.id.progressBar)

        // Paid users never see the upgrade button. For everyone else it opens PaymentActivity.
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
        val ctx = this

        // One Intent is reused for every search, and putExtra replaces the earlier searchText each
        // time.
        val si = Intent(ctx, SearchActivity::class.java)
        val sview = findViewById<SearchView>(R.id.searchView2)
        sview.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Runs on every edit of the query, not only on submit, and starts SearchActivity
            // carrying the current text.
            override fun onQueryTextChange(newText: String): Boolean {
                //search
                si.putExtra("searchText", newText)
                startActivity(si)
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        val radius = resources.getDimension(R.dimen.roundcorner)
        val bottomNavigationViewBackground = findViewById<BottomNavigationView>(R.id.navigation).background as MaterialShapeDrawable
        bottomNavigationViewBackground.shapeAppearanceModel = bottomNavigationViewBackground.shapeAppearanceModel.toBuilder().build()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Marks the explore tab as checked so the bar reflects this screen.
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_explore).setChecked(true)

        //Load Categories
        val mDatabase = FirebaseDatabase.getInstance().reference.child("categories")
        val rv = findViewById<RecyclerView>(R.id.cat_rv)
        rv.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        // Both callbacks below call hideProgressBar, so the spinner ends on success, on an empty
        // node, or on failure.
        showProgressBar()
        // Reused across taps, so each click overwrites the category extra before starting the
        // activity.
        val ci = Intent(ctx, BookActivity::class.java)
        val cats = ArrayList<Category>()
        val postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Build the category list and show it
                if (dataSnapshot.exists()) {
                    Log.w("Cat", "test")
                    for (cs in dataSnapshot.children) {
                        // Each category child must hold a String under name. A missing or
                        // non-string value makes this cast throw instead of skipping the entry.
                        val catName = cs.child("name").getValue() as String
                        cats.add(Category(catName))
                    }
                    val adapter = CategoryAdapter(cats)
                    rv.adapter = adapter
                    // pos indexes the same cats list given to the adapter, so the tapped row and
                    // the extra's name match.
                    adapter.setOnItemClick { pos, view ->
                        ci.putExtra("category", cats[pos].name)
                        startActivity(ci)
                    }
                }
                // Runs even when the node does not exist, leaving the list with no adapter.
                hideProgressBar()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("Category", "loadCat:onCancelled", databaseError.toException())
                var eventParams = HashMap<String, String?>()
                eventParams.put("ErrorType", "CategoryActivityCancelled")
                eventParams.put("UserId", MUser.userId)
                eventParams.put("ErrorMessage", databaseError.toException().toString())
                FlurryAgent.logEvent("Error", eventParams);
                hideProgressBar()
            }

        }
        // A single-value listener is called once and then removed, so cats is filled only once and
        // never gets duplicate rows.
        mDatabase.addListenerForSingleValueEvent(postListener)

    }

}
