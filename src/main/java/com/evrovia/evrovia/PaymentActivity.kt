/*
 * Shows a paywall with monthly, annual and lifetime purchase buttons, using RevenueCat for the
 * current MUser. onCreate configures Purchases and draws the screen with every button disabled and
 * the spinner showing. Each onResume fetches offerings, then enables the buttons and attaches a
 * purchase listener for each package it finds. A successful purchase records the plan, logs a
 * Facebook Subscribe event and checks the "pro" entitlement. An active entitlement, from a
 * purchase or from a purchaser-info update, opens HomeActivity, and errors go to Logcat, Flurry
 * and a toast.
 */
package com.evrovia.evrovia

import android.os.Bundle
import android.content.Intent
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.facebook.appevents.AppEventsLogger
import com.flurry.android.FlurryAgent
import com.google.firebase.quickstart.auth.kotlin.BaseActivity
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getPriceAmount
import com.revenuecat.purchases.purchasePackageWith

class PaymentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        Purchases.setDebugLogsEnabled(true)
        // Configure must run before sharedInstance is used below and in onResume; purchases are
        // tied to MUser.userId as the app user id.
        Purchases.configure(this, "REVENUECAT_API_KEY", MUser.userId)
        setProgressBar(R.id.progressBar)
        showProgressBar()
        // With no offerings, all three buttons stay disabled until onResume's fetch succeeds.
        showScreen()
        // Any purchaser-info update goes through the same entitlement check, so a "pro"
        // entitlement that turns active here also leads to HomeActivity.
        Purchases.sharedInstance.setUpdatedPurchaserInfoListener { purchaserInfo ->
            checkForProEntitlement(purchaserInfo)
        }
        val closeBtn = findViewById<TextView>(R.id.closebtn)
        closeBtn.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the click listeners are set again each time the activity
        // returns; on a fetch error the buttons and spinner stay as they were.
        Purchases.sharedInstance.getOfferingsWith({ error ->
            showError(error)
        }, { offerings ->
            showScreen(offerings)
        })
    }

    private fun showScreen(offerings: Offerings? = null) {
        // A null value means no offerings have arrived, so no button may start a purchase.
        if (offerings == null) {
            val monthlyButton = findViewById<ImageView>(R.id.monthly_purchase)
            monthlyButton.isEnabled = false
            val annualButton = findViewById<ImageView>(R.id.annual_purchase)
            annualButton.isEnabled = false
            val lifetimeButton = findViewById<ImageView>(R.id.lifetime_purchase)
            lifetimeButton.isEnabled = false
            Log.i("Payment", "disabled")
        } else {
            val monthlyButton = findViewById<ImageView>(R.id.monthly_purchase)
            monthlyButton.isEnabled = true
            val annualButton = findViewById<ImageView>(R.id.annual_purchase)
            annualButton.isEnabled = true
            val lifetimeButton = findViewById<ImageView>(R.id.lifetime_purchase)
            lifetimeButton.isEnabled = true
            // A null current offering, or a null monthly, annual or lifetime package, is reported
            // through showError.
            val offering = offerings.current
            if (offering != null) {
                Log.i("Payment", "found current offering")
                setupMonthlyImageView(offering.monthly)
                setupAnnualImageView(offering.annual)
                setupLifetimeImageView(offering.lifetime)
            } else {
                showError("Error loading current offering")
            }
            // Only this branch hides the spinner.
            hideProgressBar()
        }
    }

    private fun setupLifetimeImageView(lifetimePackage: Package?) {
        // The package and its product must both be present, or an error is shown and no listener
        // is attached.
        if (lifetimePackage != null && lifetimePackage.product != null) {
            val lifetimePurchaseImageView = findViewById<ImageView>(R.id.lifetime_purchase)
            lifetimePurchaseImageView.setOnClickListener {
                Log.i("Payment", "lifetime")
                // "androidlifetime" is the plan passed to MUser.processPurchase on success.
                makePurchase(lifetimePackage, lifetimePurchaseImageView, "androidlifetime")
            }
        } else {
            showError("Error finding lifetime package")
        }
    }

    private fun setupAnnualImageView(annualPackage: Package?) {
        if (annualPackage != null && annualPackage.product != null) {
            val annualPurchaseImageView = findViewById<ImageView>(R.id.annual_purchase)
            annualPurchaseImageView.setOnClickListener {
                Log.i("Payment", "annual")
                makePurchase(annualPackage, annualPurchaseImageView, "androidyearly")
            }
        } else {
            showError("Error finding annual package")
        }
    }

    /**
     * Each error is logged, sent to Flurry as an "Error" event with type, user id and message,
     * then shown in a short toast.
     */
    fun showError(message: String) {
        Log.e("Purchases Error", message)
        val params: MutableMap<String, String?> = HashMap()
        params["ErrorType"] = "Payment"
        params["UserId"] = MUser.userId
        params["ErrorMessage"] = message
        FlurryAgent.logEvent("Error", params)
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Forwards the RevenueCat error's message to the string overload.
     */
    fun showError(error: PurchasesError) {
        showError(error.message)
    }

    private fun makePurchase(packageToPurchase: Package, imageView: ImageView, plan: String) {
        showProgressBar()
        // The failure callback always hides the spinner but shows a toast only when the user did
        // not cancel.
        Purchases.sharedInstance.purchasePackageWith(this, packageToPurchase, { error, userCancelled ->
            hideProgressBar()
            if (!userCancelled) {
                Toast.makeText(baseContext, "Payment failed.", Toast.LENGTH_SHORT).show()
            }
        }) { _, purchaserInfo ->

            MUser.processPurchase("android", plan)
            //log the subscription in facebook analytics
            val logger = AppEventsLogger.newLogger(this)
            val params = Bundle()
            params.putString("fb_currency", "USD")
            params.putString("fb_content_type", "product")
            // The event value is the product's price amount, and the currency parameter is always
            // "USD".
            logger.logEvent("Subscribe", getPriceAmount(packageToPurchase.product),
                    params)
            // Opens HomeActivity only if the returned info holds an active "pro" entitlement.
            checkForProEntitlement(purchaserInfo)
        }
    }

    private fun setupMonthlyImageView(
            monthlyPackage: Package?
    ) {
        if (monthlyPackage != null && monthlyPackage.product != null) {
            val monthlyPurchaseImageView = this.findViewById<ImageView>(R.id.monthly_purchase)
            monthlyPurchaseImageView.setOnClickListener {
                Log.i("Payment", "monthly")
                makePurchase(
                        monthlyPackage,
                        monthlyPurchaseImageView,
                        "androidmonthly")
            }
        } else {
            showError("Error loading monthly package")
        }
    }

    private fun checkForProEntitlement(purchaserInfo: PurchaserInfo) {
        // The spinner is hidden first, so it also goes away when the entitlement is missing or
        // inactive and the user stays here.
        hideProgressBar()
        val entitlement = purchaserInfo.entitlements["pro"]
        if (entitlement != null && entitlement.isActive) {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
        }

    }


}
