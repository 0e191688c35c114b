/*
 * Builds the app's home screen, a vertical list of rows filled from two one-time Firebase reads,
 * and routes the bottom navigation, settings and upgrade buttons to other activities. onCreate
 * first reads the "featured" node, and only when it exists does it read "books". Each book is
 * sorted into category lists, and each list becomes one HomeRow holding its first five books plus
 * the whole list. The featured fields are captured in local variables by the first callback and
 * copied into every later row. The adapter is set only once, after both reads have finished.
 */
package com.evrovia.evrovia

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flurry.android.FlurryAgent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.evrovia.evrovia.com.evrovia.evrovia.HomeAdapter

/**
 * Home screen activity whose progress bar comes from BaseActivity; all of its data loading happens
 * inside onCreate.
 */
class HomeActivity : BaseActivity() {

    /**
     * Wires the views, then starts the nested database reads; the list stays without an adapter
     * until the inner read succeeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Passes the progress bar id to BaseActivity, and the showProgressBar and hideProgressBar
        // calls below bracket the two reads.
        setProgressBar(R.id.progressBar)

        val cornerSize = resources.getDimension(R.dimen.roundcorner)
        val bottomNavigationViewBackground: MaterialShapeDrawable = findViewById<BottomNavigationView>(R.id.navigation).background as MaterialShapeDrawable

        bottomNavigationViewBackground.shapeAppearanceModel = bottomNavigationViewBackground.shapeAppearanceModel.toBuilder().build()

        // mOnNavigationItemSelectedListener is declared further down but is a property
        // initializer, so it already holds its value when onCreate runs.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Marks the Home tab as current when the screen opens; the listener itself returns false
        // and never checks an item.
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home).isChecked = true

        // Paid users never see the upgrade button, but its click listener below is still attached
        // to the hidden view.
        if(MUser.isPaid()) {
            val upgradeButton = findViewById<Button>(R.id.upgrade)
            upgradeButton.visibility = View.GONE
        }

        // When MUser.shownUpgradeModal() returns 0, PaymentActivity opens on top straight away,
        // while the home data below keeps loading behind it.
        if(MUser.shownUpgradeModal()==0) {
            val intent = Intent(this, PaymentActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.settings).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        findViewById<Button>(R.id.upgrade).setOnClickListener {
            val intent = Intent(this, PaymentActivity::class.java)
            startActivity(intent)
        }

        // Reads start from the database root; "featured" and "books" are both its direct children.
        val database: FirebaseDatabase = FirebaseDatabase.getInstance()
        val ref: DatabaseReference = database.getReference()
        var featuredRef = ref.child("featured")
        // Rows in display order: the featured row first, then Video, Audio, New York Times
        // Bestsellers, Popular, New and Original Content, seven in all.
        val listHome = ArrayList<HomeRow>()

        // Keeps a reference to the activity, because inside the anonymous listeners below `this`
        // means the listener object.
        val activity = this

        // These vars are captured by the listener, so values written in the first callback are
        // seen when the inner callback builds each category row.
        var featuredTitle = ""
        var featuredAuthor = ""
        var featuredImage = ""
        var featuredId = ""

        // Attach a listener to read the featured entry
        showProgressBar()
        // Fires once with the current contents of /featured; the books read is started only from
        // inside this callback.
        featuredRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // If /featured is absent, no row is added and the books read never starts.
                if (dataSnapshot.exists()) {
                    // A missing child has a null value, which toString turns into the text "null"
                    // rather than failing.
                    featuredImage = dataSnapshot.child("book_image").value.toString()
                    featuredTitle = dataSnapshot.child("title").value.toString()
                    featuredAuthor = dataSnapshot.child("author").value.toString()
                    featuredId = dataSnapshot.child("id").value.toString()
                    // The featured row leaves the category name, all fifteen slot fields and the
                    // book list null, and fills only the four featured fields.
                    listHome.add(
                        HomeRow(
                            null, null, null, null, null, null,
                            null, null, null, null, null, null,
                            null, null, null, null, null,
                            featuredTitle, featuredAuthor, featuredImage, featuredId
                        )
                    )

                    // Starting the books read here makes sure the featured fields are already set
                    // when the category rows copy them.
                    var booksRef = ref.child("books")
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView);
                    val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                    // The layout manager is set now, and the adapter only after the books arrive.
                    recyclerView.layoutManager = layoutManager;

                    // get books
                    val listVideo = ArrayList<Book>()
                    // listAll gets every book that has all seven required fields, while the other
                    // lists get only the matching subset, so one book can appear in several lists.
                    val listAll = ArrayList<Book>()
                    val listAudio = ArrayList<Book>()
                    val listNyt = ArrayList<Book>()
                    val listOriginal = ArrayList<Book>()

                    // Reads the whole "books" node once and walks its children in the order the
                    // snapshot gives them.
                    booksRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                for (s: DataSnapshot in dataSnapshot.children) {
                                    // A book that lacks one of these fields, or holds another
                                    // type there, is skipped. Whole numbers come back from
                                    // Firebase as Long, hence the Long casts.
                                    val id = s.child("id").value as? String ?: continue
                                    val title = s.child("title").value as? String ?: continue
                                    val image = s.child("image").value as? String ?: continue
                                    val subtitle = s.child("subtitle").value as? String ?: continue
                                    val desc = s.child("desc").value as? String ?: continue
                                    val uploadDate = s.child("uploadDate").value as? Long ?: continue
                                    val starCount = s.child("starCount").value as? Long ?: continue
                                    // A book counts as video only when "video" is present and
                                    // non-empty; an empty string leaves it out of listVideo.
                                    if (s.child("video").value != null) {
                                        val video = s.child("video").value as String
                                        if (video.length > 0) {
                                            // Each list gets its own new Book instance, with the
                                            // fifth constructor argument always null here.
                                            listVideo.add(
                                                Book(
                                                    id, title, image, subtitle,
                                                    null, desc, uploadDate, starCount
                                                )
                                            )
                                        }
                                    }
                                    listAll.add(
                                        Book(
                                            id, title, image, subtitle,
                                            null, desc, uploadDate, starCount
                                        )
                                    )
                                    // Same rule as video: a non-empty "mediaUrl" puts the book
                                    // into listAudio.
                                    if (s.child("mediaUrl").value != null) {
                                        val mediaUrl = s.child("mediaUrl").value as String
                                        if (mediaUrl.length > 0) {
                                            listAudio.add(
                                                Book(
                                                    id, title, image, subtitle,
                                                    null, desc, uploadDate, starCount
                                                )
                                            )
                                        }
                                    }
                                    // Tags are read as a list of strings; a book tagged both "nyt"
                                    // and "original" lands in both lists.
                                    if (s.child("tags").value != null) {
                                        val tags = s.child("tags").value as ArrayList<String>
                                        if (tags.size > 0) {
                                            if (tags.contains("nyt")) {
                                                listNyt.add(
                                                    Book(
                                                        id,
                                                        title,
                                                        image,
                                                        subtitle,
                                                        null,
                                                        desc,
                                                        uploadDate,
                                                        starCount
                                                    )
                                                )
                                            }
                                        }
                                        // Checked independently of the "nyt" test above, so having
                                        // one tag does not rule out the other.
                                        if (tags.size > 0) {
                                            if (tags.contains("original")) {
                                                listOriginal.add(
                                                    Book(
                                                        id,
                                                        title,
                                                        image,
                                                        subtitle,
                                                        null,
                                                        desc,
                                                        uploadDate,
                                                        starCount
                                                    )
                                                )
                                            }
                                        }
                                    }
                                    Log.w("Home", "test2")
                                }
                                // Negating the key sorts newest first: uploadDates 100, 300, 200
                                // become keys -100, -300, -200, giving 300, 200, 100. sortedWith
                                // is stable, so equal dates keep snapshot order.
                                var listVideo2 = listVideo.sortedWith(compareBy { -it.uploadDate })
                                var listAudio2 = listAudio.sortedWith(compareBy { -it.uploadDate })
                                var listNyt2 = listNyt.sortedWith(compareBy { -it.uploadDate })
                                var listOriginal2 = listOriginal.sortedWith(compareBy { -it.uploadDate })
                                //top videos
                                listHome.add(
                                    HomeRow("Video",
                                        listVideo2.getOrNull(0)?.id, listVideo2.getOrNull(0)?.title, listVideo2.getOrNull(0)?.image,
                                        listVideo2.getOrNull(1)?.id, listVideo2.getOrNull(1)?.title, listVideo2.getOrNull(1)?.image,
                                        listVideo2.getOrNull(2)?.id, listVideo2.getOrNull(2)?.title, listVideo2.getOrNull(2)?.image,
                                        listVideo2.getOrNull(3)?.id, listVideo2.getOrNull(3)?.title, listVideo2.getOrNull(3)?.image,
                                        listVideo2.getOrNull(4)?.id, listVideo2.getOrNull(4)?.title, listVideo2.getOrNull(4)?.image,
                                        ArrayList(listVideo2), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )
                                //top audios
                                listHome.add(
                                    HomeRow("Audio",
                                        listAudio2.getOrNull(0)?.id, listAudio2.getOrNull(0)?.title, listAudio2.getOrNull(0)?.image,
                                        listAudio2.getOrNull(1)?.id, listAudio2.getOrNull(1)?.title, listAudio2.getOrNull(1)?.image,
                                        listAudio2.getOrNull(2)?.id, listAudio2.getOrNull(2)?.title, listAudio2.getOrNull(2)?.image,
                                        listAudio2.getOrNull(3)?.id, listAudio2.getOrNull(3)?.title, listAudio2.getOrNull(3)?.image,
                                        listAudio2.getOrNull(4)?.id, listAudio2.getOrNull(4)?.title, listAudio2.getOrNull(4)?.image,
                                        ArrayList(listAudio2), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )
                                //NYT
                                listHome.add(
                                    HomeRow("New York Times Bestsellers",
                                        listNyt2.getOrNull(0)?.id, listNyt2.getOrNull(0)?.title, listNyt2.getOrNull(0)?.image,
                                        listNyt2.getOrNull(1)?.id, listNyt2.getOrNull(1)?.title, listNyt2.getOrNull(1)?.image,
                                        listNyt2.getOrNull(2)?.id, listNyt2.getOrNull(2)?.title, listNyt2.getOrNull(2)?.image,
                                        listNyt2.getOrNull(3)?.id, listNyt2.getOrNull(3)?.title, listNyt2.getOrNull(3)?.image,
                                        listNyt2.getOrNull(4)?.id, listNyt2.getOrNull(4)?.title, listNyt2.getOrNull(4)?.image,
                                        ArrayList(listNyt2), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )

                                //popular
                                var listPopular = listAll.sortedWith(compareBy { -it.starCount })
                                // Popular sorts listAll by starCount, highest first. A row with
                                // fewer than five books leaves its remaining slots null.
                                listHome.add(
                                    HomeRow("Popular",
                                        listPopular.getOrNull(0)?.id, listPopular.getOrNull(0)?.title, listPopular.getOrNull(0)?.image,
                                        listPopular.getOrNull(1)?.id, listPopular.getOrNull(1)?.title, listPopular.getOrNull(1)?.image,
                                        listPopular.getOrNull(2)?.id, listPopular.getOrNull(2)?.title, listPopular.getOrNull(2)?.image,
                                        listPopular.getOrNull(3)?.id, listPopular.getOrNull(3)?.title, listPopular.getOrNull(3)?.image,
                                        listPopular.getOrNull(4)?.id, listPopular.getOrNull(4)?.title, listPopular.getOrNull(4)?.image,
                                        ArrayList(listPopular), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )

                                //top new
                                var listNew = listAll.sortedWith(compareBy { -it.uploadDate })
                                // New uses every valid book, newest first, so it can overlap with
                                // all the other rows.
                                listHome.add(
                                    HomeRow("New",
                                        listNew.getOrNull(0)?.id, listNew.getOrNull(0)?.title, listNew.getOrNull(0)?.image,
                                        listNew.getOrNull(1)?.id, listNew.getOrNull(1)?.title, listNew.getOrNull(1)?.image,
                                        listNew.getOrNull(2)?.id, listNew.getOrNull(2)?.title, listNew.getOrNull(2)?.image,
                                        listNew.getOrNull(3)?.id, listNew.getOrNull(3)?.title, listNew.getOrNull(3)?.image,
                                        listNew.getOrNull(4)?.id, listNew.getOrNull(4)?.title, listNew.getOrNull(4)?.image,
                                        ArrayList(listNew), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )
                                //original
                                listHome.add(
                                    HomeRow("Original Content",
                                        listOriginal2.getOrNull(0)?.id, listOriginal2.getOrNull(0)?.title, listOriginal2.getOrNull(0)?.image,
                                        listOriginal2.getOrNull(1)?.id, listOriginal2.getOrNull(1)?.title, listOriginal2.getOrNull(1)?.image,
                                        listOriginal2.getOrNull(2)?.id, listOriginal2.getOrNull(2)?.title, listOriginal2.getOrNull(2)?.image,
                                        listOriginal2.getOrNull(3)?.id, listOriginal2.getOrNull(3)?.title, listOriginal2.getOrNull(3)?.image,
                                        listOriginal2.getOrNull(4)?.id, listOriginal2.getOrNull(4)?.title, listOriginal2.getOrNull(4)?.image,
                                        ArrayList(listOriginal2), featuredTitle, featuredAuthor, featuredImage, featuredId
                                    )
                                )

                                // The adapter is built once all seven rows are in listHome, so
                                // every row shows up together.
                                val adapter = HomeAdapter(
                                    listHome
                                )
                                recyclerView.setAdapter(adapter)

                            }
                            // Runs whether or not "books" exists; when it is absent, no adapter is
                            // set and the list stays empty.
                            hideProgressBar()
                        }

                        // A failed books read only logs the error and hides the progress bar,
                        // leaving the list without an adapter.
                        override fun onCancelled(databaseError: DatabaseError) {
                            // Failed to read value
                            Log.w("Book", "loadBook:onCancelled", databaseError.toException())
                            hideProgressBar()
                        }
                    })
                }

            }

            // Failure of the featured read is logged locally and also sent to Flurry as an "Error"
            // event.
            override fun onCancelled(databaseError: DatabaseError) {
                // Failed to read value
                Log.w("Home", "loadHome:onCancelled", databaseError.toException())
                // The event parameters hold three keys: the error kind, the current user id from
                // MUser and the exception text.
                var baseMap = HashMap<String, String>()
                baseMap.put("ErrorType","HomeActivityCancelled")
                baseMap.put("UserId",MUser.getUserId())
                baseMap.put("ErrorMessage",databaseError.toException().toString())
                FlurryAgent.logEvent("Error", baseMap);
                // This is the only path that hides the progress bar without ever starting the
                // books read.
                hideProgressBar()

            }
        })

    }


    /**
     * Each tab starts a new activity. Home is started single-top, so selecting it here opens no
     * second HomeActivity on top of this one.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            // Reselecting Home builds a fresh intent to HomeActivity with the single-top flag.
            R.id.navigation_home -> {
                val intent = Intent(this, HomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            // Explore and Library start their activities with no flags, so each tap adds a new
            // instance to the back stack.
            R.id.navigation_explore -> {
                val intent = Intent(this, CategoryActivity::class.java)
                startActivity(intent)
            }
            R.id.navigation_library -> {
                val intent = Intent(this, LibraryActivity::class.java)
                startActivity(intent)
            }
        }
        // Returning false tells BottomNavigationView not to show the tapped item as selected, so
        // the Home tab checked in onCreate stays highlighted.
        false
    }

}
