/*
 * Holds one row of home content: a row title, five numbered id/title/image slots, an optional Book
 * list, and one featured entry; only the five image fields can be reassigned.
 */
package com.evrovia.evrovia

import java.util.ArrayList

data class HomeRow (
    val title : String?,
    val id1: String?,
    val title1: String?,
    var image1: String?,
    val id2:String?,
    val title2: String?,
    var image2: String?,
    val id3: String?,
    val title3: String?,
    var image3: String?,
    val id4: String?,
    val title4: String?,
    var image4: String?,
    val id5: String?,
    val title5: String?,
    var image5: String?,
    val list:ArrayList<Book>?,
    val featured_title:String?,
    val featured_author:String?,
    val featured_image: String?,
    val featured_id:String?
)
