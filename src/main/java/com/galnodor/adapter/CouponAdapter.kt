/*
 * Shows coupon rows from their "codigo" and "descricao" fields. couponActive holds the objectId of
 * the highlighted coupon. A tap makes that coupon active, rebinds every row so only one stays
 * highlighted, and passes the coupon to the fragment's redeemCoupon. addCoupon changes the list it
 * was given in place.
 */
package com.galnodor.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.ui.coupons.CouponsListFragment
import com.mobapps.client.like.R
import com.parse.ParseObject

/**
 * The coupons of the list; the active (selected) one is highlighted and a tap chooses a coupon.
 */
class CouponAdapter(
    private val items: ArrayList<ParseObject>,
    private val fragment: CouponsListFragment,
    private var couponActive: String?,
) : RecyclerView.Adapter<CouponAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val code: TextView = view.findViewById(R.id.couponCode)!!
        val description: TextView = view.findViewById(R.id.couponDescription)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val coupon = items[position]
        holder.code.text = coupon.getString("codigo")
        holder.description.text = coupon.getString("descricao")
        holder.itemView.setBackgroundColor(
            if (coupon.objectId == couponActive) ContextCompat.getColor(holder.itemView.context, R.color.card_selected)
            else Color.WHITE
        )
        holder.itemView.setOnClickListener {
            // This is set before notifyDataSetChanged, so the rebind highlights the new row and
            // clears the old one.
            couponActive = coupon.objectId
            notifyDataSetChanged()
            fragment.redeemCoupon(coupon)
        }
    }

    /** Puts a validated coupon first (once) and makes it the active one. */
    fun addCoupon(coupon: ParseObject) {
        // Any copy with the same id is removed first, so a coupon validated again appears only
        // once. For example, [A, B] plus B gives [B, A].
        items.removeAll { it.objectId == coupon.objectId }
        items.add(0, coupon)
        couponActive = coupon.objectId
        notifyDataSetChanged()
    }
}
