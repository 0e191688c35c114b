/*
 * Holds one book's data and implements Parcelable so it can be passed in Android intents and
 * bundles. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them.
 */
package com.evrovia.evrovia

import android.os.Parcel
import android.os.Parcelable

data class Book(val id : String, val title : String, var image : String, var subtitle : String,
                var author : String?, var desc : String, var uploadDate : Long, var starCount : Long) : Parcelable {
    /**
     * Every string except author is read with !!, so a null in any of those slots throws
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(image)
        parcel.writeString(subtitle)
        parcel.writeString(author)
        parcel.writeString(desc)
        parcel.writeLong(uploadDate)
        parcel.writeLong(starCount)
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this object by the name CREATOR to rebuild Book instances and arrays from
     * parcels.
     */
    companion object CREATOR : Parcelable.Creator<Book> {
        override fun createFromParcel(parcel: Parcel): Book {
            return Book(parcel)
        }

        override fun newArray(size: Int): Array<Book?> {
            return arrayOfNulls(size)
        }
    }
}
