/*
 * Extends BookAdapter with a text filter. For each query the filter builds a new list from the
 * full list, and publishResults swaps it into searchList. The overridden shown hands searchList to
 * the base binding code.
 */
package com.evrovia.evrovia

import android.widget.Filter
import android.widget.Filterable
import com.evrovia.evrovia.com.evrovia.evrovia.BookAdapter

/**
 * All books, narrowed to those whose title or author holds the typed text, ignoring case.
 * searchList is what the rows show now.
 */
class SearchAdapter(private val list: ArrayList<Book>) : BookAdapter(list), Filterable {

    var searchList: List<Book> = list

    override val shown: List<Book>
        get() = searchList

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // With no text the filter uses an empty string, which every title contains, so all
                // books come back.
                val text = constraint?.toString() ?: ""
                val results = FilterResults()
                results.values = list.filter {
                    // A book with a null author can match only through its title.
                    it.title.contains(text, true) || (it.author ?: "").contains(text, true)
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                searchList = results.values as List<Book>
                // The whole list is refreshed because the new list may differ in length and order.
                notifyDataSetChanged()
            }
        }
    }
}
