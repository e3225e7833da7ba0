package com.galnodor.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R
import com.galnodor.config.RouteSorter
import com.galnodor.util.ViewUtils

/**
 * Entries may be null. A null entry is not bound: its row shows no texts and has no click listener.
 */
class FavoritesAdapter(

        /**
         * List of favorites
         */
        private var favoritesList: ArrayList<RouteSorter.Route?>,


        /**
         * Listener for clicks on items in the list.
         */
        private val itemClickListener: ItemClickListener<RouteSorter.Route>) : RecyclerView.Adapter<FavoritesAdapter.PlaceViewHolder>() {

    /**
     * Used only for styling inside bind. No view type is reported, so every row inflates
     * item_place.
     */
    enum class ViewType {
        ItemLast, ItemPlace
    }

    /**
     * Get view type for item.
     *
     * @param position position for which it is necessary to obtain a view.
     * @return view type
     */
    private fun getViewType(position: Int): ViewType {
        Log.d(TAG, "getItemViewType: ")
        return if (isFooterPosition(position)) {
            ViewType.ItemLast
        } else ViewType.ItemPlace
    }

    /**
     * Check if element for the last position.
     *
     * @param position position for which it is necessary to check if it is footer
     * @return true if the position is the last one
     */
    private fun isFooterPosition(position: Int): Boolean {
        Log.d(TAG, "isPositionFooter: ")
        // Only the final index counts as the footer. With an empty list nothing is bound, so -1
        // never matches.
        return position == favoritesList.size - 1
    }

    /**
     * Method needed to customize the item view to the position in the list.
     */
    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        val item = favoritesList[position]
        item?.let {
            holder.bind(item, getViewType(position))
            // Set again on each bind so a recycled row reports its current item.
            holder.itemView.setOnClickListener { itemClickListener.onItemClick(item) }
        } ?: holder.itemView.run {
            // A null entry shows no route: a recycled row drops the texts and click it had.
            findViewById<TextView>(R.id.address)?.text = null
            findViewById<TextView>(R.id.secondary)?.text = null
            setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewTypeNumber: Int): PlaceViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_place, parent, false)
        return PlaceViewHolder(view)
    }

    /**
     * Get the number of elements in the list.
     *
     * @return list size
     */
    override fun getItemCount(): Int {
        return favoritesList.size
    }

    class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Metodo para adequar multiplos layouts no item_place.xml
         */
        fun bind(place: RouteSorter.Route, type: ViewType) {
            // Views missing from the inflated layout are cast to null and skipped.
            val address: TextView? = itemView.findViewById(R.id.address) as TextView?
            if (address != null) {
                address.text = place.summary
            }
            // A null or blank name hides the secondary line.
            if (place.name.isNullOrBlank()){
                val secondary = itemView.findViewById(R.id.secondary) as TextView?
                if (secondary != null) {
                    ViewUtils.hide(secondary)
                }
            } else {
                val secondary = itemView.findViewById(R.id.secondary) as TextView?
                if (secondary != null) {
                    secondary.text = place.name
                }
                // Shown again explicitly because a recycled row may have been hidden by a blank
                // name.
                val secondary1 = itemView.findViewById(R.id.secondary) as TextView?
                if (secondary1 != null) {
                    ViewUtils.show(secondary1)
                }
            }
            val iconId =
                    if (type.name == ViewType.ItemPlace.name && place.summary != itemView.resources.getString(R.string.activity_search_inform_destiny_later)) {
                val addressTypeface: TextView? = itemView.findViewById(R.id.address) as TextView?
                if (addressTypeface != null) {
                    addressTypeface.setTypeface(null, Typeface.NORMAL)
                }
                R.drawable.ic_star_with_circle
            } else {
                val addressTypeface: TextView? = itemView.findViewById(R.id.address) as TextView?
                if (addressTypeface != null) {
                    addressTypeface.setTypeface(null, Typeface.BOLD)
                }
                R.drawable.ic_shortcut_add_location
            }
            val context: Context? = itemView.context
            // If no context is available, the icon is left as it was.
            if (context != null) {
                val drawable: Drawable? = ResourcesCompat.getDrawable(context.resources, iconId, null)
                val icon: ImageView = itemView.findViewById(R.id.icPlace)
                icon.setImageDrawable(drawable)
            }
        }
    }

    companion object {
        private const val TAG = "FavoritesAdapter"
    }
}
