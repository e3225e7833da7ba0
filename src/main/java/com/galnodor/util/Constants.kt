package com.galnodor.util

/** Intent extras that the sign-in sends to the screen it opens. */
object Constants {
    const val MEETING_REQUEST = "meetingRequest"
    const val CONFIRM_REQUEST = "confirmRequest"
}
