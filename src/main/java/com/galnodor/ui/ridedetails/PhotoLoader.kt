package com.galnodor.ui.ridedetails

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

class PhotoLoader(private val url: String, private val activity: RideDetailsActivity) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // The Glide request is tied to activity, not the given Context; photo_perfil is the placeholder.
        Glide.with(activity).load(url).circleCrop()
            .placeholder(com.mobapps.client.like.R.drawable.photo_perfil)
            .into(activity.findViewById<ImageView>(com.galnodor.R.id.profilePhoto))
    }
}
