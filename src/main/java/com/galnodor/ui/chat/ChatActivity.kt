package com.galnodor.ui.chat

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.galnodor.client.Driver

class ChatActivity : AppCompatActivity() {
    companion object {
        fun buildIntent(context: Context, driver: Driver): Intent = Intent(context, ChatActivity::class.java)
    }
}
