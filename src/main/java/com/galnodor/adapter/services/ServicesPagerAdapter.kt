/*
 * Groups services into at most two pages, with non-delivery services first, and builds each page's
 * rows at bind time. setServices does not notify the adapter itself, so the caller must refresh
 * it. Selection is only visual and stays within one page. The service that was tapped goes
 * straight to the listener.
 */
package com.galnodor.adapter.services

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.adapter.ItemClickListener
import com.galnodor.client.PlaceType
import com.galnodor.util.ParseKeys
import com.mobapps.client.like.R
import java.util.Currency
import java.util.Locale

/**
 * Pages of the services offered for a trip: the passenger rides first, then the deliveries. Each
 * page lists its services with their prices; a tap on one is passed to the listener.
 */
class ServicesPagerAdapter(private val listener: ItemClickListener<PlaceType>) :
    RecyclerView.Adapter<ServicesPagerAdapter.PageHolder>() {

    private var pages: List<List<PlaceType>> = emptyList()

    fun setServices(services: ArrayList<PlaceType>) {
        // partition keeps the order of the input. A null or non-delivery type goes on the first
        // page. Empty groups are dropped, so [Car, Moto, Pack(delivery)] gives two pages, and cars
        // alone give one.
        pages = services.partition { !ParseKeys.SERVICE_TYPE_DELIVERY.equals(it.type, ignoreCase = true) }
            .toList().filter { it.isNotEmpty() }
    }

    fun getPageCount(): Int = pages.size

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val page = LinearLayout(parent.context)
        page.orientation = LinearLayout.VERTICAL
        page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return PageHolder(page)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // Holders are reused, so old rows are removed before rows are added again.
        holder.page.removeAllViews()
        val inflater = LayoutInflater.from(holder.page.context)
        for (service in pages[position]) {
            val row = inflater.inflate(R.layout.item_service, holder.page, false)
            row.findViewById<TextView>(R.id.serviceName)!!.text = service.name
            row.findViewById<TextView>(R.id.servicePrice)!!.text = if (service.isManual)
                row.context.getString(R.string.service_price_manual)
            else Currency.getInstance(Locale("pt", "BR")).symbol + String.format("%.2f", service.finalPrice)
            row.setOnClickListener {
                // This unselects only the rows on this page.
                for (i in 0 until holder.page.childCount) holder.page.getChildAt(i).isSelected = false
                it.isSelected = true
                listener.onItemClick(service)
            }
            holder.page.addView(row)
        }
    }

    class PageHolder(val page: LinearLayout) : RecyclerView.ViewHolder(page)
}
