/*
 * Holds one book record; every property has a default, so Firebase can build it empty and skip
 * unknown stored fields.
 */
package com.evrovia.evrovia

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class LibraryBook(
    var id: String = "",
    var title: String = "",
    var image: String = "",
    var subtitle: String = "",
    var author: String = "",
    var desc: String = "",
    var uploadDate: Long = 0,
    var starCount: Long = 0
)
