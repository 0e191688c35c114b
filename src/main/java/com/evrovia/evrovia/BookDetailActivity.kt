/*
 * Shows one book's detail screen and lets the user read, listen, watch, buy, share, send the book
 * on, or add it to or remove it from their library. onCreate starts one-shot Firebase reads. The
 * user's library entry sets the first label of the library toggle. The book record fills the views
 * and wires every button, and only once that record arrives is the whole books node scanned for
 * related titles. The removeFromLibrary flag is shared by the button and the popup item, so each
 * toggle relabels both. Reading, listening and watching pass only for paid users or users under a
 * counter cap, and everyone else is sent to PaymentActivity.
 */
package com.evrovia.evrovia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_book_detail.*

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Book detail screen, opened with a "bookId" string extra, which is also how it reopens itself for
 * a related title.
 */
class BookDetailActivity : BaseActivity() {

    /**
     * True while the book is in the user's library. The library read sets it, and each toggle from
     * the button or the popup flips it, so the next tap knows whether to add or remove. It starts
     * false, so a tap before the library read returns adds the book.
     */
    var removeFromLibrary = false

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_detail)

        setProgressBar(R.id.progressBar)

        // Initialize Database
        val database = FirebaseDatabase.getInstance()

        val mainDatabase: DatabaseReference = database.reference
        // Created once and kept for the screen's life, so title changes made to its items stay in
        // place between openings of the menu.
        val popup = PopupMenu(this, spots)
        popup.menuInflater.inflate(R.menu.book_detail_menu, popup.menu)

        //  Get User Library
        val myLibDatabase: DatabaseReference = mainDatabase.child("library").child(MUser.userId).child(intent.getStringExtra("bookId")!!)
        // The bookId extra is required, because the !! throws if it is missing. A single-value
        // read fires once and not on later changes, so the label reflects the library state when
        // the screen opened. An existing node means the book is already saved.
        myLibDatabase.addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    removeFromLibrary = true
                    popup.menu.findItem(R.id.add_to_library).title = "Remove from Library"
                    add_to_library.text = "Remove from Library"
                }
                else {
                    removeFromLibrary = false
                    popup.menu.findItem(R.id.add_to_library).title = "Add to Library"
                    add_to_library.text = "Add to Library"
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("BookDetail", "loadLibrary:onCancelled", databaseError.toException())
            }
        })

        //  Query Book Detail
        val bookDetailDatabase: DatabaseReference = mainDatabase.child("books").child(intent.getStringExtra("bookId")!!)
        // These intents are built once and reused, so each launch overwrites the extras set by the
        // previous one.
        val textIntent = Intent(this, TextActivity::class.java)
        val videoIntent = Intent(this, VideoActivity::class.java)
        val audioIntent = Intent(this, PlayerActivity::class.java)
        // Reopens this same activity for a related title, with a new bookId written just before
        // each start.
        val bookIntent = Intent(this, BookDetailActivity::class.java)
        val paymentIntent = Intent(this, PaymentActivity::class.java)
        // The bar stays visible until the book read either delivers data or is cancelled, since
        // both callbacks hide it.
        showProgressBar()
        bookDetailDatabase.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Fields read with a plain cast are required: a missing or non-String id, title,
                // image, subtitle or desc, or a missing uploadDate, throws here. author and body
                // fall back to empty, and video, mediaUrl and the store link may stay null.
                val id = dataSnapshot.child("id").value as String
                val title = dataSnapshot.child("title").value as String
                val imageUrl = dataSnapshot.child("image").value as String
                val subtitle = dataSnapshot.child("subtitle").value as String
                val authorName = dataSnapshot.child("author").value as? String ?: ""
                val description = dataSnapshot.child("desc").value as String
                // With the empty fallback list, the related scan below never finds an overlap, so
                // no related covers are shown.
                val categories = dataSnapshot.child("categories").value as? ArrayList<String> ?: ArrayList()
                val body = dataSnapshot.child("body").value as? String ?: ""
                val video = dataSnapshot.child("video").value as? String
                val mediaUrl = dataSnapshot.child("mediaUrl").value as? String
                val amazonBuyUrl = dataSnapshot.child("amazonBuyUrl").value as? String
                val uploadDate = dataSnapshot.child("uploadDate").value as Long

                // Buttons for absent media are hidden, but their click handlers still check for an
                // empty value on their own.
                if (video.isNullOrEmpty()) {
                    watchbtn.visibility = View.GONE
                }

                if (mediaUrl.isNullOrEmpty()) {
                    listenbtn.visibility = View.GONE
                }

                if (amazonBuyUrl.isNullOrEmpty()) {
                    amazonbuy.visibility = View.GONE
                }

                amazonbuy.setOnClickListener {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(amazonBuyUrl))
                    startActivity(i)
                }

                // Acts on the current flag, then relabels both the button and the popup item so
                // the two entry points stay in step.
                add_to_library.setOnClickListener {
                    if (removeFromLibrary) {
                        MUser.removeFromLibrary(id)
                        Toast.makeText(
                            applicationContext,
                            "Removed from library.", Toast.LENGTH_SHORT
                        ).show()
                        add_to_library.text = "Add to Library"
                        popup.menu.findItem(R.id.add_to_library).title = "Add to Library"
                    }
                    else {
                        MUser.addToLibrary(Book(id, title, imageUrl, subtitle, authorName, description, 0, 0))
                        Toast.makeText(
                            applicationContext,
                            "Successfully added to library.", Toast.LENGTH_SHORT
                        ).show()
                        add_to_library.text = "Remove from Library"
                        popup.menu.findItem(R.id.add_to_library).title = "Remove from Library"
                    }

                    // Flipped only after the branch, so the branch always tests the state from
                    // before this tap.
                    removeFromLibrary = !removeFromLibrary
                }

                // The menu listener is set again on every tap before show, and each time it
                // replaces the one before it.
                spots.setOnClickListener {
                    popup.setOnMenuItemClickListener { item ->
                        if (item.itemId == R.id.send_to_kindle) {
                            sendToKindle(id)
                        }
                        else if (item.itemId == R.id.share_with_friends) {
                            val sharingIntent = Intent(Intent.ACTION_SEND)
                            sharingIntent.type = "text/plain"
                            val shareBody = "https://play.google.com/store/apps/details?id=com.evrovia.evrovia&hl=en_US"
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out")
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                            startActivity(Intent.createChooser(sharingIntent, "Share App Link Via :"))
                        }
                        else {
                            // Any item other than the first two is treated as the library toggle.
                            // It uses the same logic as the button, but renames the tapped item
                            // directly.
                            if (removeFromLibrary) {
                                MUser.removeFromLibrary(id)
                                Toast.makeText(
                                    applicationContext,
                                    "Removed from library.", Toast.LENGTH_SHORT
                                ).show()
                                item.title = "Add to Library"
                                add_to_library.text = "Add to Library"
                            }
                            else {
                                MUser.addToLibrary(Book(id, title, imageUrl, subtitle, authorName, description, 0, 0))
                                Toast.makeText(
                                    applicationContext,
                                    "Successfully added to library.", Toast.LENGTH_SHORT
                                ).show()
                                item.title = "Remove from Library"
                                add_to_library.text = "Remove from Library"
                            }

                            removeFromLibrary = !removeFromLibrary
                        }
                        true
                    }

                    popup.show()
                }

                val tf: Typeface = Typeface.createFromAsset(assets, "cerabold.ttf")
                name.typeface = tf
                name.text = title
                author.text = authorName
                desc.text = description

                Picasso.get().load(imageUrl).into(image)

                // Built once when the record loads, so its last field holds the time the detail
                // screen loaded, not the time of a later tap.
                val history = BookHistory(id, title, imageUrl, subtitle, authorName, "", uploadDate, 0, System.currentTimeMillis())

                readbtn.setOnClickListener {
                    // Free users may read while userReads is below 3, so counts 0, 1 and 2 allow
                    // three reads and a count of 3 opens payment. Paid users always pass, and
                    // their count still grows.
                    if (MUser.isPaid || MUser.userReads < 3) {
                        MUser.addToHistory(history)
                        MUser.incrementReads()
                        textIntent.putExtra("bookId", id)
                        textIntent.putExtra("body", body)
                        startActivity(textIntent)
                    }
                    else {
                        startActivity(paymentIntent)
                    }
                }

                listenbtn.setOnClickListener {
                    if (mediaUrl.isNullOrEmpty()) {
                        Toast.makeText(
                            applicationContext,
                            "No audio available yet for this title.", Toast.LENGTH_SHORT
                        ).show()
                    }
                    else {
                        // Four free plays, for counts 0 to 3. The counter grows only while below
                        // 4, so a paid user at 4 plays on without the count rising further.
                        if (MUser.isPaid || MUser.userPlays < 4) {
                            if (MUser.userPlays < 4) {
                                MUser.incrementPlays()
                            }
                            Log.i("Audio", "test2")
                            // The player gets the full metadata and body, unlike the text screen,
                            // which gets only the id and body.
                            audioIntent.putExtra("bookId", id)
                            audioIntent.putExtra("audio", mediaUrl)
                            audioIntent.putExtra("author", authorName)
                            audioIntent.putExtra("title", title)
                            audioIntent.putExtra("subtitle", subtitle)
                            audioIntent.putExtra("image", imageUrl)
                            audioIntent.putExtra("body", body)
                            startActivity(audioIntent)
                        }
                        else {
                            startActivity(paymentIntent)
                        }
                    }
                }

                watchbtn.setOnClickListener {
                    if (video.isNullOrEmpty()) {
                        Toast.makeText(
                            applicationContext,
                            "No video available yet for this title.", Toast.LENGTH_SHORT
                        ).show()
                    }
                    else {
                        // Same cap of four as plays, but here the counter grows on every watch,
                        // paid or not, and the watch is also recorded in history.
                        if (MUser.isPaid || MUser.userWatches < 4) {
                            MUser.addToHistory(history)
                            MUser.incrementWatches()
                            videoIntent.putExtra("bookId", id)
                            videoIntent.putExtra("video", video)
                            startActivity(videoIntent)
                        }
                        else {
                            startActivity(paymentIntent)
                        }
                    }
                }

                //  Related Items
                val relatedItemsDatabase: DatabaseReference = mainDatabase.child("books")
                // Collects candidates from the whole books node, which is downloaded in one read.
                val books = ArrayList<DataSnapshot>()
                relatedItemsDatabase.addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (book in dataSnapshot.children) {
                                // A book without categories, an id or a cover is not offered.
                                var relatedCategories = book.child("categories").value as? ArrayList<String> ?: continue
                                if (book.child("id").value !is String || book.child("image").value !is String) continue
                                var relatedCatOverlap = false
                                // A candidate qualifies on its first shared category. For example,
                                // current [a, b] against candidate [c, b] matches on b and stops
                                // looking.
                                for (category in categories) {
                                    if (relatedCategories.contains(category)) {
                                        relatedCatOverlap = true
                                        break
                                    }
                                }
                                // Excludes the book on screen, which would otherwise always match
                                // its own categories.
                                if (relatedCatOverlap && book.child("id").value != id) {
                                    books.add(book)
                                }
                            }
                            // Shuffled so each visit may show a different choice of up to five
                            // matches.
                            books.shuffle()
                            // Each slot is filled only if enough matches exist. With three
                            // matches, imageView4 and imageView5 keep their layout content and get
                            // no click listener.
                            if (books.size >= 1) {
                                // These casts hold because the scan skipped any book whose id or
                                // image is not a String.
                                val relatedImage = books[0].child("image").value as String
                                val relatedId = books[0].child("id").value as String
                                Picasso.get().load(relatedImage).into(imageView1)

                                // Each slot's listener captures its own relatedId, so taps open
                                // the right book even though bookIntent is shared.
                                imageView1.setOnClickListener {
                                    bookIntent.putExtra("bookId", relatedId)
                                    startActivity(bookIntent)
                                }
                            }
                            if (books.size >= 2) {
                                val relatedImage = books[1].child("image").value as String
                                val relatedId = books[1].child("id").value as String
                                Picasso.get().load(relatedImage).into(imageView2)

                                imageView2.setOnClickListener {
                                    bookIntent.putExtra("bookId", relatedId)
                                    startActivity(bookIntent)
                                }
                            }
                            if (books.size >= 3) {
                                val relatedImage = books[2].child("image").value as String
                                val relatedId = books[2].child("id").value as String
                                Picasso.get().load(relatedImage).into(imageView3)

                                imageView3.setOnClickListener {
                                    bookIntent.putExtra("bookId", relatedId)
                                    startActivity(bookIntent)
                                }
                            }
                            if (books.size >= 4) {
                                val relatedImage = books[3].child("image").value as String
                                val relatedId = books[3].child("id").value as String
                                Picasso.get().load(relatedImage).into(imageView4)

                                imageView4.setOnClickListener {
                                    bookIntent.putExtra("bookId", relatedId)
                                    startActivity(bookIntent)
                                }
                            }
                            if (books.size >= 5) {
                                val relatedImage = books[4].child("image").value as String
                                val relatedId = books[4].child("id").value as String
                                Picasso.get().load(relatedImage).into(imageView5)

                                imageView5.setOnClickListener {
                                    bookIntent.putExtra("bookId", relatedId)
                                    startActivity(bookIntent)
                                }
                            }
                        }
                    }

                    // A cancelled related read leaves all five slots as they are.
                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })

                // Hidden once the book's own views are wired, without waiting for the related
                // results.
                hideProgressBar()
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("BookDetail", "loadBookDetail:onCancelled", databaseError.toException())

                // The event carries the error type, the user id and the exception text so the
                // failure can be traced to a user.
                var event : MutableMap<String,String> = HashMap()
                event.put("ErrorType", "BookDetailCancelled")
                event.put("UserId", MUser.userId)
                event.put("ErrorMessage", databaseError.toException().toString())

                // Logged through Flurry under the event name "Error", with the map above as
                // parameters.
                FlurryAgent.logEvent("Error", event)

                hideProgressBar()
            }
        })
    }
}

/**
 * Sends the book to the user's Kindle, from the detail screen or once SetKindleActivity has the
 * address. The endpoint is the "kindle.endpoint" system property, today's address by default.
 */
fun Activity.sendToKindle(bookId : String) {
    // Only paid users may send, and any other user is sent to payment and nothing is requested.
    if (!MUser.isPaid) {
        startActivity(Intent(this, PaymentActivity::class.java))
    }
    else {
        // An empty address opens setup, which receives the bookId so it can carry the send through
        // afterwards.
        if (MUser.userKindle.isEmpty()) {
            val kindleIntent = Intent(this, SetKindleActivity::class.java)
            kindleIntent.putExtra("bookId", bookId)
            startActivity(kindleIntent)
        }
        else {
            // The request runs on the main thread
            val policy = StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
            // permitAll replaces the thread policy so StrictMode does not reject the blocking
            // network call below on the main thread.
            StrictMode.setThreadPolicy(policy)
            val client = OkHttpClient()
            // The JSON body names the book and the user that the send is for.
            val json = JSONObject()
                .put("apiKey", "YOUR_API_KEY")
                .put("bookId", bookId)
                .put("userId", MUser.userId)
                .toString()

            // No media type is attached to the body, and the JSON content type is declared in the
            // header below.
            val body =
                RequestBody.create(null, json)
            val request: Request = Request.Builder()
                .url(System.getProperty("kindle.endpoint", "https://www.bookapp.example/kindle/send-to-kindle-from-mobile"))
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()

            // execute blocks until the response arrives. Its result is not read, so the success
            // toast shows for any HTTP status, while an I/O error throws out of this function
            // before the toast.
            client.newCall(request).execute()
            Toast.makeText(
                applicationContext,
                "The book was successfully sent to Kindle.", Toast.LENGTH_SHORT
            ).show()
        }
    }
}
