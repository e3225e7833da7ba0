package com.galnodor.adapter

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.client.Ride
import com.mobapps.client.like.R

/**
 * The ride history list: one row per ride (date, origin, destination), and a loading row at the
 * end while the next page is asked for. A tap on a ride goes to the listener.
 */
class RideAdapter(private val listener: ItemClickListener<Ride>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The rides shown; a null entry is the loading row. */
    private val rides = ArrayList<Ride?>()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun addRides(list: List<Ride>) {
        val start = rides.size
        rides.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /** Adds the loading row at the end, or removes it when it is there. */
    fun toggleLoadingItem() {
        if (rides.isNotEmpty() && rides.last() == null) {
            rides.removeAt(rides.size - 1)
            notifyItemRemoved(rides.size)
        } else {
            rides.add(null)
            notifyItemInserted(rides.size - 1)
        }
    }

    override fun getItemViewType(position: Int) = if (rides[position] == null) LOADING else RIDE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == LOADING) R.layout.item_ride_loading else R.layout.item_ride
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ride = rides[position] ?: return
        val view = holder.itemView
        view.findViewById<TextView>(R.id.itemRideDate).text = DateFormat.format("dd/MM/yyyy HH:mm", ride.createdAt)
        view.findViewById<TextView>(R.id.itemRideOrigin).text = ride.origin
        view.findViewById<TextView>(R.id.itemRideDestination).text = ride.destiny
        view.setOnClickListener { listener.onItemClick(ride) }
    }

    override fun getItemCount() = rides.size

    companion object {
        private const val RIDE = 0
        private const val LOADING = 1
    }
}
