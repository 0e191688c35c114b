package com.evrovia.evrovia.com.evrovia.evrovia

import android.content.Context
import com.evrovia.evrovia.Book

/**
 * The library's saved books, in book rows.
 */
class LibraryAdapter(list: ArrayList<Book>, context: Context) : BookAdapter(list)
