/*
 * Shows the ride chat in a list and polls Chat.chatState every five seconds while the screen is
 * resumed. Polled and sent messages both pass through show, which skips any id already listed, so
 * repeated loads add only new messages. The poll runnable reposts itself on the main-thread
 * handler; onResume starts it and onPause removes it.
 */
package com.galnodor.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.adapter.ChatAdapter
import com.galnodor.client.Driver
import com.galnodor.core.Chat
import com.mobapps.client.like.R

/**
 * The chat with the driver of the ride in progress: the messages stored for the ride, read again
 * every few seconds while the screen is shown, and a field to send one.
 */
class ChatActivity : AppCompatActivity() {

    private val messages = ArrayList<Chat.Message>()
    /**
     * Shares the messages list that show reads for duplicate ids and the last position.
     */
    private val adapter = ChatAdapter(messages)
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            Chat.chatState.loadMessages { it.forEach(::show) }
            // Reposted right after the load starts, so the next poll comes 5000 ms later whether
            // or not the load has answered.
            handler.postDelayed(this, POLL_MILLIS)
        }
    }
    private lateinit var list: RecyclerView
    private lateinit var input: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        title = intent.getStringExtra(EXTRA_DRIVER_NAME)
        list = findViewById(R.id.chatMessages)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        input = findViewById(R.id.chatInput)
        findViewById<View>(R.id.chatSend).setOnClickListener { send() }
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
    }

    override fun onPause() {
        // Removing the callback breaks the self-reposting loop; without it polling would go on
        // while the screen is hidden.
        handler.removeCallbacks(poll)
        super.onPause()
    }

    private fun send() {
        val text = input.text.toString().trim()
        // Text is trimmed first, so whitespace-only input sends nothing.
        if (text.isEmpty()) return
        Chat.chatState.send(text) { message ->
            if (message == null) {
                Toast.makeText(this, R.string.chat_send_error, Toast.LENGTH_LONG).show()
            } else {
                input.setText("")
                show(message)
            }
        }
    }

    /** Adds a message not shown yet at the end of the list. */
    private fun show(message: Chat.Message) {
        // When a sent message is loaded again by a poll with the same id, it is listed once.
        if (messages.any { it.id == message.id }) return
        adapter.addMessage(message)
        // After a fifth message this scrolls to index 4.
        list.scrollToPosition(messages.size - 1)
    }

    companion object {
        private const val EXTRA_DRIVER_NAME = "driverName"
        private const val POLL_MILLIS = 5000L

        fun buildIntent(context: Context, driver: Driver): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_DRIVER_NAME, driver.firstName)
    }
}
