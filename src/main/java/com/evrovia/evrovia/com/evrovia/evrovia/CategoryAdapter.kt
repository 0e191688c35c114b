/*
 * Binds each Category's name into a category_row and reports taps by position, the same way
 * BookAdapter does for books. The screen maps the position back to its own list.
 */
package com.evrovia.evrovia.com.evrovia.evrovia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.evrovia.Category
import com.evrovia.evrovia.R

/**
 * One category_row a category name. A tap reports the row's position to the screen.
 */
class CategoryAdapter(private val list: ArrayList<Category>) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Null until setOnItemClick is called, and until then taps are ignored.
     */
    private var onItemClick: ((Int, View) -> Unit)? = null

    fun setOnItemClick(listener: (position: Int, view: View) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_row, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.name.text = list[position].name
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.category_name)

        init {
            // Looked up when tapped, so the listener may be set after the rows are built.
            itemView.setOnClickListener { onItemClick?.invoke(adapterPosition, it) }
        }
    }
}
