/*
 * Holds the signed-in user's state in one process-wide object. setAuthUser fills it, from a new
 * User on sign-up or from the stored record on log-in, and the other methods change it and write
 * each change to the database. The public fields mirror the private User so screens can read
 * counters without it, and load keeps the two in step. userId must be set first, because record()
 * and the library, history and order paths all key on it.
 */
package com.evrovia.evrovia

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * The signed-in user. Its record is users/<uid>, shaped by User; every change made here is
 * written back to it.
 */
object MUser {
    /**
     * Empty until setAuthUser runs, and every database path below is built from it.
     */
    @JvmField var userId: String = ""
    @JvmField var isPaid: Boolean = false
    @JvmField var userReads: Int = 0
    @JvmField var userPlays: Int = 0
    @JvmField var userWatches: Int = 0
    @JvmField var userKindle: String = ""
    private var user = User()

    fun getUserId(): String = userId

    fun isPaid(): Boolean = isPaid

    private fun root(): DatabaseReference = FirebaseDatabase.getInstance().reference

    private fun record(): DatabaseReference = root().child("users").child(userId)

    /**
     * Sign-up (login false) stores a new record; log-in loads the stored one. The callback gets
     * true once the record is stored or loaded, false when it can't be.
     */
    fun setAuthUser(authUser: FirebaseUser, name: String, login: Boolean, flag: Boolean, callback: (Boolean) -> Unit) {
        // Set before either branch, so record() already points at this user's node in both.
        userId = authUser.uid
        if (!login) {
            // The uid fills both id and firebaseUid, and a missing email is stored as an empty
            // string.
            load(User(id = authUser.uid, name = name, email = authUser.email ?: "", firebaseUid = authUser.uid))
            record().setValue(user)
            callback(true)
            return
        }
        // One read of the record rather than a lasting listener, so later writes to it do not call
        // back again.
        record().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val stored = dataSnapshot.getValue(User::class.java)
                if (stored != null) load(stored)
                // When no record is stored, the fields keep their earlier values and the callback
                // gets false.
                callback(stored != null)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                callback(false)
            }
        })
    }

    private fun load(stored: User) {
        user = stored
        // Only the exact string "paid" counts. Any other or missing status reads as unpaid.
        isPaid = stored.paidStatus == "paid"
        // Missing counters start at 0, so the first increment writes 1.
        userReads = stored.userReads ?: 0
        userPlays = stored.userPlays ?: 0
        userWatches = stored.userWatches ?: 0
        userKindle = stored.kindle ?: ""
    }

    /** Answers how often the upgrade screen was shown before, and counts this showing. */
    fun shownUpgradeModal(): Int {
        // For example, a stored 1 returns 1 and writes 2, while a new record returns 0 and writes
        // 1.
        val shown = user.shownUpgradeModal ?: 0
        user.shownUpgradeModal = shown + 1
        record().child("shownUpgradeModal").setValue(shown + 1)
        return shown
    }

    fun incrementReads() {
        // The pre-increment changes the field first, so the User copy and the written value hold
        // the same number. For example, 2 becomes 3 in both.
        user.userReads = ++userReads
        record().child("userReads").setValue(userReads)
    }

    fun incrementPlays() {
        user.userPlays = ++userPlays
        record().child("userPlays").setValue(userPlays)
    }

    fun incrementWatches() {
        user.userWatches = ++userWatches
        record().child("userWatches").setValue(userWatches)
    }

    fun saveKindle(address: String) {
        user.kindle = address
        userKindle = address
        record().child("kindle").setValue(address)
    }

    /** The entry's uploadDate is when it was added, so the library lists the newest first. */
    fun addToLibrary(book: Book) {
        // The entry key is the book id, so adding the same book twice replaces the entry. The copy
        // leaves the caller's book unchanged.
        root().child("library").child(userId).child(book.id)
            .setValue(book.copy(uploadDate = System.currentTimeMillis()))
    }

    fun removeFromLibrary(bookId: String) {
        root().child("library").child(userId).child(bookId).removeValue()
    }

    fun addToHistory(history: BookHistory) {
        root().child("user_book_history").child(userId).child(history.id).setValue(history)
    }

    /** Stores the order and marks the record paid. */
    fun processPurchase(platform: String, plan: String) {
        // Seconds since the epoch, used both as the order key and as paidDate. Two orders in the
        // same second share one key, so only the last is kept.
        val date = (System.currentTimeMillis() / 1000).toInt()
        root().child("orders").child(userId).child(date.toString()).setValue(Order(date, userId, platform, plan))
        user.paidStatus = "paid"
        user.paymentMethod = platform
        user.planid = plan
        user.paidDate = date
        isPaid = true
        // Writes the whole record rather than single fields, so every field of user is stored as
        // it stands in memory.
        record().setValue(user)
    }
}
