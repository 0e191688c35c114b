/*
 * Robolectric tests of sign-up, log-in and their field checks, and of sign-out, run against the
 * app's screens and the database through TestSupport helpers. Each test starts from
 * TestSupport.reset(), then drives screens by clicks and reads both the started intents and the
 * stored values. The toast checks count every toast shown, so an extra message fails a test.
 */
package com.evrovia.evrovia

import android.view.View
import com.evrovia.evrovia.TestSupport.launcher
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.signUp
import com.evrovia.evrovia.TestSupport.valueAt
import com.evrovia.evrovia.TestSupport.submit
import com.evrovia.evrovia.TestSupport.toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before fun setUp() = TestSupport.reset()

    /**
     * The launcher screen is the sign-up form, and clicking amember switches it to log-in mode.
     */
    private fun loginScreen(): LoginActivity = launcher().also { it.findViewById<View>(R.id.amember).performClick() }

    private fun toasts(vararg texts: String) {
        // The count is checked as well, so each named toast must appear and no other toast may.
        assertEquals(texts.size, ShadowToast.shownToastCount())
        texts.forEach { assertTrue(it, ShadowToast.showedToast(it)) }
    }

    @Test
    fun signUpStoresRecordAndOpensHomeWithUpgradeOnce() {
        val home = signUp()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val record = valueAt("users/$uid") as Map<*, *>
        assertEquals(listOf("Ann", "ann@example.com", uid, uid), listOf(record["name"], record["email"], record["id"], record["firebaseUid"]))
        // The first Home showing starts the upgrade screen and the second starts nothing. The
        // record's counter is then 2, because each shownUpgradeModal call writes one more.
        assertEquals(PaymentActivity::class.java.name, next(open(home))!!.component!!.className)
        assertNull(next(open(home)))
        assertEquals(2L, valueAt("users/$uid/shownUpgradeModal"))
    }

    @Test
    fun eachEmptyFieldHasItsToastAndLoginNeedsNoName() {
        // All three fields empty on sign-up gives three toasts and no next screen.
        val signUp = submit(launcher(), "", "", "")
        toasts("Name is required.", "Email is required.", "Password is required.")
        assertNull(next(signUp))
        // Clears the toasts so the log-in checks count only their own.
        ShadowToast.reset()
        val login = submit(loginScreen(), "", "", "")
        // In log-in mode the name field is hidden, and an empty name gives no toast.
        assertEquals(View.GONE, login.findViewById<View>(R.id.name).visibility)
        toasts("Email is required.", "Password is required.")
    }

    @Test
    fun logInLoadsStoredCountersAndRefusesWrongPassword() {
        signUp("bob@example.com", "pw1234")
        val uid = MUser.userId
        val users = FirebaseDatabase.getInstance().reference.child("users")
        // Writes counters straight into the record, so log-in must read them from the database.
        // After sign-up, MUser still holds 0 for each.
        users.child("$uid/userReads").setValue(2)
        users.child("$uid/userPlays").setValue(3)
        users.child("$uid/userWatches").setValue(1)
        users.child("$uid/kindle").setValue("bob@kindle.com")
        val login = submit(loginScreen(), "", "bob@example.com", "wrong")
        assertEquals("Login failed.", toast())
        assertNull(next(login))
        submit(login, "", "bob@example.com", "pw1234")
        assertEquals(HomeActivity::class.java.name, next(login)!!.component!!.className)
        assertEquals(listOf(uid, 2, 3, 1, "bob@kindle.com"), listOf(MUser.userId, MUser.userReads, MUser.userPlays, MUser.userWatches, MUser.userKindle))
        // With the record removed, the password still works but the read finds nothing, so the
        // load-failure toast shows and no screen opens.
        users.child(uid).removeValue()
        submit(login, "", "bob@example.com", "pw1234")
        assertEquals("Sorry, we were unable to log you in. Try again.", toast())
        assertNull(next(login))
    }

    @Test
    fun sameEmailCannotSignUpTwice() {
        signUp()
        // Same email as before, with a different name and password.
        val again = submit(launcher(), "Other", "ann@example.com", "other1")
        assertNull(next(again))
        assertEquals("The email address is already in use by another account.", toast())
    }

    @Test
    fun settingsSignsOutToLogin() {
        val home: HomeActivity = open(signUp())
        // Drains the upgrade intent so that the settings tap's intent is the next one read.
        next(home)
        home.findViewById<View>(R.id.settings).performClick()
        val settings: SettingsActivity = open(next(home)!!)
        settings.findViewById<View>(R.id.sign_out).performClick()
        assertEquals(LoginActivity::class.java.name, next(settings)!!.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
