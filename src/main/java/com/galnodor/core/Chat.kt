package com.galnodor.core

import com.galnodor.client.Driver
import com.galnodor.config.PassengerPrefs

/** The chat with the driver of the ride in progress. */
class Chat {
    companion object {
        /** The driver the passenger chats with. */
        var driver: Driver? = null

        /** The ride the chat belongs to. */
        var rideId: String? = null

        /** Follows the ride stored in the settings. */
        fun refresh(session: PassengerPrefs) {
            rideId = session.storedRideId
        }
    }
}
