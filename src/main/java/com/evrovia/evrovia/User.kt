/*
 * Holds one user's profile, usage counters and payment fields for Firebase Realtime Database
 * mapping; every property has a default, giving the no-argument constructor the mapper needs.
 */
package com.evrovia.evrovia

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Stored keys without a matching property are skipped when reading into this class.
 */
@IgnoreExtraProperties
data class User(
        var id: String = "",
        var name: String = "",
        var email: String = "",
        var userReads: Int? = 0,
        var userPlays: Int? = 0,
        var userWatches: Int? = 0,
        var paidDate: Int? = 0,
        var endPaidDate: Int? = 0,
        var paidStatus: String? = "",
        var paymentMethod: String? = "",
        var planid: String? = "",
        var firebaseUid: String? = "",
        var referralEarning: Int? = 0,
        var numReferrals: Int? = 0,
        var shownUpgradeModal: Int? = 0,
        var kindle: String? = ""
)
