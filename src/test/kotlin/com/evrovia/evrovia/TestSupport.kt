/*
 * Helpers that drive the app under Robolectric as a user would and read the stored data back. The
 * database and sign-in answer on the main looper, so each helper that starts work calls idle()
 * before returning. Screens that taps start are queued; next() takes them one at a time, and
 * open() builds the activity an intent names. Tests call reset() first, then usually signUp() and
 * open() to reach Home.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shared steps of the tests: a fresh database and accounts, and the app driven as a user does. */
object TestSupport {

    /**
     * Clears the stored data, the accounts and the signed-in user that an earlier test left.
     */
    fun reset() {
        FirebaseDatabase.getInstance().reset()
        FirebaseAuth.getInstance().reset()
        // Android creates the manifest's providers, Robolectric doesn't: Picasso.get() needs this one.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * Runs only the work due now; delayed work waits until the clock reaches it.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity an intent names, as Android would, and lets its reads answer. */
    fun <T : Activity> open(intent: Intent?): T {
        // The intent must name its class explicitly; a null intent, or one without a component,
        // throws here.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Taps the view; answers the intent that the tap started, if any. */
    fun tap(a: Activity, view: View): Intent? {
        view.performClick()
        idle()
        // Only the first intent the tap started is answered; any others stay queued for next().
        return next(a)
    }

    fun tap(a: Activity, id: Int): Intent? = tap(a, a.findViewById<View>(id))

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** The rows a list shows now. */
    fun rows(a: Activity, id: Int = R.id.recyclerView): List<View> =
        a.findViewById<RecyclerView>(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * rows() and titles() count only attached children. Index i is therefore the i-th laid-out
     * row, not adapter position i, and rows off screen are missing.
     */
    fun titles(a: Activity, id: Int = R.id.recyclerView) = rows(a, id).map { it.findViewById<TextView>(R.id.book_title).text.toString() }

    fun launcher(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Fills the login screen's form and taps its button; answers the screen. */
    fun submit(login: LoginActivity, name: String, email: String, password: String): LoginActivity {
        login.findViewById<TextView>(R.id.name).text = name
        login.findViewById<TextView>(R.id.email_address).text = email
        login.findViewById<TextView>(R.id.password).text = password
        login.findViewById<TextView>(R.id.loginBtn).performClick()
        idle()
        return login
    }

    /** Signs a new user up from the launcher; answers the intent of the Home screen it opens. */
    fun signUp(email: String = "ann@example.com", password: String = "secret1"): Intent =
        next(submit(launcher(), "Ann", email, password))!!

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The stored value at a database path, as a read answers it. */
    fun valueAt(path: String): Any? {
        // The read answers on the main looper, so idle() fills value before it is returned. A
        // missing path leaves null, and whole numbers come back as Long, as userPlays gives 4L.
        var value: Any? = null
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** Makes the book Home's featured one, opens Home and taps its featured row; answers the detail screen. */
    fun detail(home: Intent, bookId: String): BookDetailActivity {
        FirebaseDatabase.getInstance().reference.child("featured/id").setValue(bookId)
        val activity = open<HomeActivity>(home)
        // Drains every screen Home started on opening, such as the payment screen, so next() after
        // the click answers the detail screen.
        while (next(activity) != null) continue
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView)
        rows.measure(0, 0)
        // measure and layout give the list a 1080 × 4000 px area, so adapter position 0 has a view
        // holder; without them, findViewHolderForAdapterPosition gives null.
        rows.layout(0, 0, 1080, 4000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.featured_row).performClick()
        return open(next(activity)!!)
    }
}
