package com.galnodor.util

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

/**
 * Turns a label into a tappable link.
 */
object LinkHelper {

    interface LinkListener {
        fun onLinkClick(url: String)
    }

    /** The label, all of it clickable, calling the listener with the url; tag names the link. */
    fun buildLink(tag: String, text: CharSequence, context: Context, url: String, listener: LinkListener): CharSequence {
        val link = SpannableString(text)
        link.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onLinkClick(url)
        }, 0, link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return link
    }
}
