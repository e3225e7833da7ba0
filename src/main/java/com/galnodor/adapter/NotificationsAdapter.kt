/*
 * Lists stored notifications using the context it was given. A tap first writes the read mark
 * through the DAO, then hands the item to the listener. The list passed in is not changed here, so
 * the rows keep the same data until a new list is supplied.
 */
package com.galnodor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications
import com.mobapps.client.like.R

/**
 * The stored push messages of the inbox; a tap marks the message read and hands it to the listener.
 */
class NotificationsAdapter(
    private val items: List<Notifications>,
    private val context: Context,
    private val database: AppRoomDatabase,
    private val listener: ItemClickListener<Notifications>,
) : RecyclerView.Adapter<NotificationsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.notificationTitle)
        val message: TextView = view.findViewById(R.id.notificationMessage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.message.text = item.message
        holder.itemView.setOnClickListener {
            // This runs on the main thread, which the database allows because it was built with
            // allowMainThreadQueries.
            database.notificationsDao().markAsRead(item.id)
            listener.onItemClick(item)
        }
    }
}
