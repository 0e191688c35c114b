// Stand-in for the RevenueCat billing SDK. Billing is a service that is not rebuilt here: offerings
// hold three packages, and every purchase answers unpaid, unless a test itself calls
// payNextPurchase().
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class PurchasesError(val message: String)

class Product(val priceAmountMicros: Long)

class Package(val product: Product)

class Offering(val monthly: Package?, val annual: Package?, val lifetime: Package?)

class Offerings(val current: Offering?)

class EntitlementInfo(val isActive: Boolean)

class PurchaserInfo(val entitlements: Map<String, EntitlementInfo>)

class Purchases private constructor() {

    /** Purchaser info changes here only through a purchase, whose own callback reports it. */
    fun setUpdatedPurchaserInfoListener(listener: (PurchaserInfo) -> Unit) {
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private var paysNext = false

        lateinit var sharedInstance: Purchases
            private set

        /** The stand-in writes no logs. */
        fun setDebugLogsEnabled(enabled: Boolean) {
        }

        /**
         * Ignores the context, key and user ID, which the SDK uses to reach its billing service.
         */
        fun configure(context: Context, apiKey: String, appUserID: String?): Purchases {
            sharedInstance = Purchases()
            return sharedInstance
        }

        /** For tests only: the next purchase pays and grants the "pro" entitlement. */
        fun payNextPurchase() {
            paysNext = true
        }
    }

    internal fun offerings(onSuccess: (Offerings) -> Unit) {
        val monthly = Package(Product(4_990_000))
        val annual = Package(Product(39_990_000))
        val lifetime = Package(Product(99_990_000))
        main.post { onSuccess(Offerings(Offering(monthly, annual, lifetime))) }
    }

    internal fun purchase(pkg: Package, onError: (PurchasesError, Boolean) -> Unit, onSuccess: (Product, PurchaserInfo) -> Unit) {
        val pays = paysNext
        paysNext = false
        main.post {
            if (pays) {
                val info = PurchaserInfo(mapOf("pro" to EntitlementInfo(true)))
                onSuccess(pkg.product, info)
            } else {
                onError(PurchasesError("The purchase was not paid."), false)
            }
        }
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    // onError is never called here, unlike the SDK, which calls it when offerings cannot be
    // fetched.
    offerings(onSuccess)
}

fun Purchases.purchasePackageWith(activity: Activity, packageToPurchase: Package,
                                  onError: (PurchasesError, Boolean) -> Unit,
                                  onSuccess: (Product, PurchaserInfo) -> Unit) {
    // The activity is ignored here; the SDK needs it to show the store's purchase flow.
    purchase(packageToPurchase, onError, onSuccess)
}

fun getPriceAmount(product: Product): Double = product.priceAmountMicros / 1_000_000.0
