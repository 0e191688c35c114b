/*
 * Turns each history entry into a Book so that BookAdapter can show it unchanged.
 */
package com.evrovia.evrovia.com.evrovia.evrovia

import com.evrovia.evrovia.Book
import com.evrovia.evrovia.BookHistory

/**
 * History entries, shown in book rows like any book.
 */
class HistoryAdapter(list: ArrayList<BookHistory>) : BookAdapter(ArrayList(list.map {
    /**
     * Arguments are positional in Book's order, and a null desc becomes an empty string.
     */
    Book(it.id, it.title, it.image, it.subtitle, it.author, it.desc ?: "", it.uploadDate, it.starCount)
}))
