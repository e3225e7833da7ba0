package com.galnodor.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R
import com.galnodor.core.Chat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows read this list directly, and addMessage appends to it, so the caller's list and the
 * displayed rows stay the same object.
 */
class ChatAdapter(private val messages: ArrayList<Chat.Message>) : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

    /**
     * Highest position that has faded in so far. Only rows past it animate, so scrolling back does
     * not replay the fade. Because it starts at 0, row 0 never fades.
     */
    private var lastPosition = 0
    private val formatter: SimpleDateFormat
    /**
     * Essa função cria o estado inicial para cada item na lista, ela infla o layout definido em
     * chat_message_item.xml
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView = inflater.inflate(R.layout.chat_message_item, parent, false)
        return MessageViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Adapta o balão do texto definindo seu layout dinamicamente e preenche o texto e o horário da mensagem
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val itemView = holder.view
        // Received bubbles keep black text. The color is set on every bind because a recycled row
        // may still hold the sent color.
        var color = Color.BLACK
        //Ajusta a orientacao do layout contido em message_container dinamicamente
        val messageContainer = itemView.findViewById<RelativeLayout>(com.galnodor.R.id.messageContainer)
        val messageContainerParams = messageContainer.layoutParams as RelativeLayout.LayoutParams
        if (messages[position].isSent()) {
            //orientacao direita
            messageContainer.setBackgroundResource(R.drawable.shape_sent_message)
            // Clears the opposite alignment rule. A recycled holder last bound as received would
            // otherwise keep ALIGN_PARENT_LEFT.
            messageContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            messageContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // Margins are raw pixels. The wide 300 left margin pushes sent bubbles to the right.
            messageContainerParams.setMargins(300, 8, 16, 8)
            color = ContextCompat.getColor(itemView.context, R.color.primaryTextColor)
        } else {
            //orientacao esquerda
            messageContainer.setBackgroundResource(R.drawable.shape_received_message)
            // Same as the sent branch: it drops ALIGN_PARENT_RIGHT left over from a recycled sent
            // row.
            messageContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            messageContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            messageContainerParams.setMargins(16, 8, 300, 8)
        }
        val messageTextView = itemView.findViewById<TextView>(com.galnodor.R.id.messageTextView)
        messageTextView.text = messages[position].getText()
        val messageTimeTextView: TextView = itemView.findViewById(com.galnodor.R.id.messageTimeTextView)
        // Time of day in 24-hour form, e.g. 14:05:09.
        messageTimeTextView.text = formatter.format(messages[position].getTime())
        //Definicao da cor dos textos
        messageTextView.setTextColor(color)
        messageTimeTextView.setTextColor(color)
        //Configura a animacao de novo item
        animateItem(itemView, position, itemView.context)
    }

    /**
     * Adiciona um item a lista de mensagens e atualiza a visualização, seguindo a orientação dos balões de texto
     * @param chatMessage Mensagem
     */
    fun addMessage(chatMessage: Chat.Message) {
        messages.add(chatMessage)
        // Rebinds every row. The appended row's position exceeds lastPosition, so it fades in.
        notifyDataSetChanged()
    }

    private fun animateItem(viewToAnimate: View, position: Int, context: Context) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    inner class MessageViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    init {
        /**
         * One formatter is shared by all binds instead of one per row.
         */
        formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    }
}
