/*
 * Checks the payment screen that Home opens for a newly signed-up user. A purchase fails unless
 * Purchases.payNextPurchase() is called first. A paid purchase writes an order under the user's
 * id, marks the user paid in the store and in MUser, logs a Subscribe event and goes Home. After
 * that, Home, Explore and Library hide their upgrade button. The plan buttons stay disabled until
 * the screen's offerings answer on the main looper.
 */
package com.evrovia.evrovia

import android.app.Activity
import android.view.View
import com.evrovia.evrovia.TestSupport.idle
import com.evrovia.evrovia.TestSupport.launcher
import com.evrovia.evrovia.TestSupport.next
import com.evrovia.evrovia.TestSupport.open
import com.evrovia.evrovia.TestSupport.signUp
import com.evrovia.evrovia.TestSupport.submit
import com.evrovia.evrovia.TestSupport.toast
import com.evrovia.evrovia.TestSupport.valueAt
import com.facebook.appevents.AppEventsLogger
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @Before fun setUp() = TestSupport.reset()

    private val plans = listOf(R.id.monthly_purchase, R.id.annual_purchase, R.id.lifetime_purchase)

    /** Signs up and opens the payment screen that the first Home starts; answers it and Home. */
    private fun payment(): Pair<PaymentActivity, HomeActivity> {
        val home: HomeActivity = open(signUp())
        return Pair(open(next(home)!!), home)
    }

    /**
     * True when the screen's upgrade button is gone, as it is for a paid user.
     */
    private fun hidden(activity: Activity) = activity.findViewById<View>(R.id.upgrade).visibility == View.GONE

    @Test
    fun unpaidPurchaseFailsAndLeavesUserUnpaid() {
        val (payment, home) = payment()
        assertFalse(hidden(home))
        payment.findViewById<View>(R.id.monthly_purchase).performClick()
        idle()
        assertEquals("Payment failed.", toast())
        assertEquals(View.GONE, payment.findViewById<View>(R.id.progressBar).visibility)
        assertNull(next(payment))
        assertFalse(MUser.isPaid)
        assertNull(valueAt("orders"))
        // The user's paidStatus keeps the value written at sign-up.
        assertEquals("", valueAt("users/${MUser.userId}/paidStatus"))
    }

    @Test
    fun paidPurchaseRecordsOrderMakesUserPaidAndOpensHome() {
        val (payment, _) = payment()
        val uid = MUser.userId
        // Makes the next purchase succeed, so the annual plan below is bought.
        Purchases.payNextPurchase()
        payment.findViewById<View>(R.id.annual_purchase).performClick()
        idle()
        val home: HomeActivity = open(next(payment)!!)
        val order = (valueAt("orders/$uid") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf(uid, "android", "androidyearly"), listOf(order["userId"], order["platform"], order["planid"]))
        assertEquals("paid", valueAt("users/$uid/paidStatus"))
        // reset() never clears loggedEvents, so only its last entry belongs to this test.
        assertEquals("Subscribe" to 39.99, AppEventsLogger.loggedEvents.last())
        assertTrue(hidden(home))
        home.findViewById<View>(R.id.navigation_explore).performClick()
        assertTrue(hidden(open(next(home)!!)))
        home.findViewById<View>(R.id.navigation_library).performClick()
        assertTrue(hidden(open(next(home)!!)))
        // Signing another account up makes MUser describe that unpaid user. Logging back in as the
        // first account reads its paid status again.
        signUp("other@example.com")
        assertFalse(MUser.isPaid)
        val login = launcher().also { it.findViewById<View>(R.id.amember).performClick() }
        submit(login, "", "ann@example.com", "secret1")
        assertTrue(MUser.isPaid)
    }

    @Test
    fun buttonsWaitForOfferingsAndCloseGoesHome() {
        val intent = next(open<HomeActivity>(signUp()))!!
        // Stopping at resume without idle() leaves the offerings unanswered, so the plan buttons
        // are still disabled.
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).create().start().resume().get()
        assertTrue(plans.none { payment.findViewById<View>(it).isEnabled })
        idle()
        assertTrue(plans.all { payment.findViewById<View>(it).isEnabled })
        payment.findViewById<View>(R.id.closebtn).performClick()
        assertEquals(HomeActivity::class.java.name, next(payment)!!.component!!.className)
    }
}
