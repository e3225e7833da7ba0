package com.galnodor.ui.ridehelp.web

import android.os.Parcel
import android.os.Parcelable
import com.galnodor.config.AppConfigManager
import com.parse.ParseUser

/**
 * Completes the ride's details for the web help form (the question's title and type, the
 * company's e-mail) and hands them to the view with the passenger's session token.
 */
class RideHelpPresenter(private val view: RideHelpView, private val config: AppConfigManager) {

    fun initialize(rideId: String?, title: String, rideInfo: RideInfo?, type: String?) {
        val info = rideInfo ?: RideInfo()
        info.problemTitle = title
        info.type = type ?: ""
        info.ownerEmail = config.contactEmail ?: ""
        view.showWebView(ParseUser.getCurrentUser().sessionToken, rideId ?: "", info)
    }

    /** What the help form is told about the ride and the passenger. */
    class RideInfo(
        var email: String = "",
        var name: String = "",
        var phone: String = "",
        var type: String = "",
        var ownerEmail: String = "",
        var problemTitle: String = "",
        var origin: String = "",
        var destination: String = "",
        var rideDate: String = ""
    ) : Parcelable {

        override fun writeToParcel(dest: Parcel, flags: Int) =
            listOf(email, name, phone, type, ownerEmail, problemTitle, origin, destination, rideDate)
                .forEach { dest.writeString(it) }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<RideInfo> {
            override fun createFromParcel(source: Parcel): RideInfo {
                val v = Array(9) { source.readString() ?: "" }
                return RideInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])
            }

            override fun newArray(size: Int) = arrayOfNulls<RideInfo>(size)
        }
    }
}
