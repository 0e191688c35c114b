/*
 * A RecyclerView adapter that binds each book's title, author and cover into a book_row and passes
 * taps to one listener set by the screen. Subclasses change what appears only by overriding shown.
 * Binding and counting both read shown, so the two always agree.
 */
package com.evrovia.evrovia.com.evrovia.evrovia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.evrovia.evrovia.Book
import com.evrovia.evrovia.R

/**
 * One book_row a book: cover, title and author. A tap reports the row's position to the screen.
 */
open class BookAdapter(private val list: ArrayList<Book>) : RecyclerView.Adapter<BookAdapter.BookViewHolder>() {

    /**
     * Null until setOnItemClick runs, and taps before then do nothing.
     */
    private var onItemClick: ((Int, View) -> Unit)? = null

    /** The books the rows show now; the search narrows them. */
    protected open val shown: List<Book>
        get() = list

    fun setOnItemClick(listener: (position: Int, view: View) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_row, parent, false)
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        // The index must come from shown, not list, or a narrowed search would bind the wrong
        // book.
        val book = shown[position]
        holder.title.text = book.title
        holder.author.text = book.author
        // The cover loads asynchronously from book.image into the row's image view.
        Picasso.get().load(book.image).into(holder.image)
    }

    override fun getItemCount(): Int {
        return shown.size
    }

    inner class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.book_image)
        val title: TextView = itemView.findViewById(R.id.book_title)
        val author: TextView = itemView.findViewById(R.id.book_author)

        init {
            // The listener is read at tap time, so one set after the rows exist still applies. It
            // receives the row's current adapter position.
            itemView.setOnClickListener { onItemClick?.invoke(adapterPosition, it) }
        }
    }
}
