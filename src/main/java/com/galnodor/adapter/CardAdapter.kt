package com.galnodor.adapter

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.client.PaymentMethod
import com.galnodor.config.PassengerPrefs
import com.galnodor.data.db.models.Card
import com.galnodor.ui.wallet.CardViewActivity
import com.mobapps.client.like.R

/**
 * The stored cards of the wallet. A row tap chooses the card (its id goes to the listener);
 * the details button opens the card screen. The default card is highlighted while the active
 * method is paying in the app.
 */
class CardAdapter(
    private val cards: List<Card>,
    private val listener: ItemClickListener<String>,
    prefs: PassengerPrefs,
) : RecyclerView.Adapter<CardAdapter.Holder>() {

    private var selectedId: Int? =
        if (prefs.paymentMethod == PaymentMethod.PAY_IN_APP) cards.firstOrNull { it.isDefault() }?.id else null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.cardNumberText)!!
        val owner: TextView = view.findViewById(R.id.cardOwnerText)!!
        val details: View = view.findViewById(R.id.cardDetailsButton)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false))

    override fun getItemCount() = cards.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val card = cards[position]
        val context = holder.itemView.context
        holder.number.text = context.getString(R.string.card_view_hide_numbers, card.fourLastDigits)
        holder.owner.text = card.ownerName
        holder.itemView.setBackgroundColor(
            if (card.id == selectedId) ContextCompat.getColor(context, R.color.card_selected) else Color.WHITE
        )
        holder.itemView.setOnClickListener {
            selectedId = card.id
            notifyDataSetChanged()
            listener.onItemClick(card.id.toString())
        }
        holder.details.setOnClickListener {
            context.startActivity(Intent(context, CardViewActivity::class.java).putExtra(CardViewActivity.EXTRA_CARD, card))
        }
    }

    /** Clears the highlighted card: another payment method was chosen. */
    fun updateSelection() {
        selectedId = null
        notifyDataSetChanged()
    }
}
