package com.evrovia.evrovia

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable, so instances can travel in Intent or Bundle extras.
 */
@Parcelize
data class BookHistory(
        val id: String,
        val title: String,
        var image: String,
        var subtitle: String,
        var author: String?,
        var desc: String?,
        var uploadDate: Long,
        var starCount: Long,
        var completedDate: Long
) : Parcelable
