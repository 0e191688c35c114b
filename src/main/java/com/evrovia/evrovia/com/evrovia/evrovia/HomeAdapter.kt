/*
 * Feeds a RecyclerView home screen from a list of HomeRow items. The row at position 0 is drawn as
 * a single featured book, and every later row is drawn as a titled strip of five cover images.
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back and fills it from the same list entry. The holders are
 * inner classes, so their click listeners can read the adapter's list at the clicked position.
 * They start BookDetailActivity with a "bookId" extra, or BookActivity with the row's "list".
 */
package com.evrovia.evrovia.com.evrovia.evrovia

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.evrovia.evrovia.BookActivity
import com.evrovia.evrovia.BookDetailActivity
import com.evrovia.evrovia.HomeRow
import com.evrovia.evrovia.R

/**
 * Every bind and every click reads this list afresh, so the holders keep no copy of row data.
 */
class HomeAdapter(private var list: ArrayList<HomeRow>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The three type codes only need to be distinct. getItemViewType returns them, and
     * onCreateViewHolder and onBindViewHolder branch on them.
     */
    private val TYPE_FEATURED = 1
    private val TYPE_BOOKS = 2
    private val TYPE_VIDEO = 3

    /**
     * Branches on the same type that getItemViewType gave when the holder was created, so each
     * cast matches the holder class onCreateViewHolder built. A type that disagreed would make the
     * cast throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= 0) {
            if (getItemViewType(position) == TYPE_FEATURED) {
                // After `holder as`, the smart cast lets the following lines use the featured
                // fields without a second cast.
                holder as FeaturedViewHolder
                Picasso.get().load(list[position].featured_image).into(holder.featuredImage)
                holder.featuredTitle.text = list[position].featured_title
                holder.featuredAuthor.text = list[position].featured_author
            } else if (getItemViewType(position) == TYPE_VIDEO) {
                holder as VideoViewHolder
                Picasso.get().load(list[position].image1).into(holder.txtImage1)
                Picasso.get().load(list[position].image2).into(holder.txtImage2)
                Picasso.get().load(list[position].image3).into(holder.txtImage3)
                Picasso.get().load(list[position].image4).into(holder.txtImage4)
                Picasso.get().load(list[position].image5).into(holder.txtImage5)
                holder.txtTitle.text = list[position].title
            } else {
                // Any type other than featured or video lands here. For example, position 1 of a
                // four-row list is typed TYPE_BOOKS and is drawn as a book strip.
                holder as BooksViewHolder
                Picasso.get().load(list[position].image1).into(holder.txtImage1)
                Picasso.get().load(list[position].image2).into(holder.txtImage2)
                Picasso.get().load(list[position].image3).into(holder.txtImage3)
                Picasso.get().load(list[position].image4).into(holder.txtImage4)
                Picasso.get().load(list[position].image5).into(holder.txtImage5)
                // A row of fewer than five books hides its empty slots, which have no book to open.
                holder.txtImage1.visibility = if (list[position].id1 == null) View.INVISIBLE else View.VISIBLE
                holder.txtImage2.visibility = if (list[position].id2 == null) View.INVISIBLE else View.VISIBLE
                holder.txtImage3.visibility = if (list[position].id3 == null) View.INVISIBLE else View.VISIBLE
                holder.txtImage4.visibility = if (list[position].id4 == null) View.INVISIBLE else View.VISIBLE
                holder.txtImage5.visibility = if (list[position].id5 == null) View.INVISIBLE else View.VISIBLE
                holder.txtTitle.text = list[position].title
            }
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the view itself; passing parent
     * still gives the view its layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return if (viewType == TYPE_FEATURED) {
            val view = LayoutInflater.from(context).inflate(R.layout.featured_row, parent, false)
            FeaturedViewHolder(view)
        } else if (viewType == TYPE_VIDEO) {
            val view = LayoutInflater.from(context).inflate(R.layout.video_row, parent, false)
            VideoViewHolder(view)
        } else {
            // The default branch also serves any unknown viewType, so it must stay in step with
            // the else branch of onBindViewHolder, which casts to BooksViewHolder.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.home_row, parent, false)
            BooksViewHolder(view)
        }
    }


    /**
     * An empty list gives zero rows, so neither onCreateViewHolder nor onBindViewHolder is called.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The type depends only on position, whatever the rows contain. For a list of four rows,
     * position 0 is featured and positions 1 to 3 are book strips.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_FEATURED
        } else {
            TYPE_BOOKS
        }
    }

    /**
     * Inner so the click listener can read the adapter's list. The context comes from the inflated
     * view and is what starts the next activity.
     */
    inner class FeaturedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val featuredRow: LinearLayout = itemView.findViewById(R.id.featured_row)
        val featuredImage: ImageView = itemView.findViewById(R.id.featured_image)
        val featuredTitle: TextView = itemView.findViewById(R.id.featured_title)
        val featuredAuthor: TextView = itemView.findViewById(R.id.featured_author)
        val context: Context = itemView.context

        init {
            featuredRow.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                // layoutPosition is read at click time, so a holder reused for another row opens
                // that row's featured_id rather than the one it was created for.
                intent.putExtra("bookId", list[layoutPosition].featured_id)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Holds one strip of five covers plus a title and a view-all link. Each cover opens its own id
     * slot from the same row.
     */
    inner class BooksViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val txtImage1: ImageView = itemView.findViewById(R.id.imageView)
        val txtImage2: ImageView = itemView.findViewById(R.id.imageView2)
        val txtImage3: ImageView = itemView.findViewById(R.id.imageView3)
        val txtImage4: ImageView = itemView.findViewById(R.id.imageView4)
        val txtImage5: ImageView = itemView.findViewById(R.id.imageView5)
        var txtViewAll: TextView = itemView.findViewById(R.id.view_all)
        var txtTitle: TextView = itemView.findViewById(R.id.title)
        val context: Context = itemView.context

        init {
            // Sends the whole row's list to BookActivity; putParcelableArrayListExtra requires
            // that list to hold Parcelable items.
            txtViewAll.setOnClickListener {
                val intent = Intent(context, BookActivity::class.java)
                intent.putParcelableArrayListExtra("list", list[layoutPosition].list)
                context.startActivity(intent)
            }

            // Slot n opens idn of the row at the clicked position, matching the image loaded from
            // imagen in onBindViewHolder. Slots with a null id are INVISIBLE, so they take no
            // clicks.
            txtImage1.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id1)
                context.startActivity(intent)
            }

            txtImage2.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id2)
                context.startActivity(intent)
            }
            txtImage3.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id3)
                context.startActivity(intent)
            }
            txtImage4.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id4)
                context.startActivity(intent)
            }
            txtImage5.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id5)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Same wiring as BooksViewHolder, except the view-all action sits on an image instead of a
     * text link, and onBindViewHolder sets no slot visibility for it.
     */
    inner class VideoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val viewAllImage: ImageView = itemView.findViewById(R.id.viewAllImage)
        val txtImage1: ImageView = itemView.findViewById(R.id.imageView)
        val txtImage2: ImageView = itemView.findViewById(R.id.imageView2)
        val txtImage3: ImageView = itemView.findViewById(R.id.imageView3)
        val txtImage4: ImageView = itemView.findViewById(R.id.imageView4)
        val txtImage5: ImageView = itemView.findViewById(R.id.imageView5)
        var txtTitle: TextView = itemView.findViewById(R.id.title)
        val context: Context = itemView.context

        init {
            // Like the text link in BooksViewHolder, this passes the row's list on to BookActivity
            // under the "list" key.
            viewAllImage.setOnClickListener {
                val intent = Intent(context, BookActivity::class.java)
                intent.putParcelableArrayListExtra("list", list[layoutPosition].list)
                context.startActivity(intent)
            }

            // layoutPosition is read at click time, so each cover opens the id stored for the row
            // the holder currently shows.
            txtImage1.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id1)
                context.startActivity(intent)
            }

            txtImage2.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id2)
                context.startActivity(intent)
            }
            txtImage3.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id3)
                context.startActivity(intent)
            }
            txtImage4.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id4)
                context.startActivity(intent)
            }
            txtImage5.setOnClickListener {
                val intent = Intent(context, BookDetailActivity::class.java)
                intent.putExtra("bookId", list[layoutPosition].id5)
                context.startActivity(intent)
            }
        }
    }
}
