/*
 * Order record with date, user, platform and plan; extra database fields are ignored.
 */
package com.evrovia.evrovia

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class Order(
    val date: Int,
    val userId: String,
    val platform: String,
    val planid: String
)
