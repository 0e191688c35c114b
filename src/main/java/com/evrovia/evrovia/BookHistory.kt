package com.evrovia.evrovia

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable, so instances can travel in Intent or Bundle extras. Every field has a default, so
 * Firebase can build instances without arguments.
 */
@Parcelize
data class BookHistory(
        var id: String = "",
        var title: String = "",
        var image: String = "",
        var subtitle: String = "",
        var author: String? = "",
        var desc: String? = "",
        var uploadDate: Long = 0,
        var starCount: Long = 0,
        var completedDate: Long = 0
) : Parcelable
