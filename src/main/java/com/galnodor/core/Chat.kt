package com.galnodor.core

import com.galnodor.client.Driver
import com.galnodor.config.PassengerPrefs
import com.galnodor.util.ParseKeys
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * The chat with the driver of the ride in progress. Its messages are Mensagem rows of the ride:
 * the text, and who wrote it (the passenger or the driver).
 */
class Chat {

    /** One message; sent ones are the passenger's. */
    class Message(val id: String, private val text: String, private val time: Date, private val sent: Boolean) {
        fun getText() = text
        fun getTime() = time
        fun isSent() = sent
    }

    private var driver: Driver? = null
    private var rideId: String? = null

    fun currentDriver(): Driver? = driver

    /** The ride's messages, oldest first; nothing is answered when the server cannot be reached. */
    fun loadMessages(callback: (List<Message>) -> Unit) {
        ParseQuery.getQuery<ParseObject>(MESSAGE_CLASS)
            .whereEqualTo(RIDE, ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, rideId))
            .orderByAscending("createdAt")
            .findInBackground { rows, e -> if (e == null) callback(rows.map(::toMessage)) }
    }

    /** Stores the passenger's message; answers it once saved, or null when it was not. */
    fun send(text: String, callback: (Message?) -> Unit) {
        val row = ParseObject(MESSAGE_CLASS)
        row.put(RIDE, ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, rideId))
        row.put(TEXT, text)
        row.put(SENDER, PASSENGER)
        row.saveInBackground { e -> callback(if (e == null) toMessage(row) else null) }
    }

    private fun toMessage(row: ParseObject) =
        Message(row.objectId, row.getString(TEXT) ?: "", row.createdAt, row.getString(SENDER) == PASSENGER)

    companion object {
        private const val MESSAGE_CLASS = "Mensagem"
        private const val RIDE = "corrida"
        private const val TEXT = "texto"
        private const val SENDER = "remetente"
        private const val PASSENGER = "passageiro"

        /** The chat of the ride in progress. */
        val chatState = Chat()

        /** The driver the passenger chats with. */
        fun setDriver(driver: Driver) {
            chatState.driver = driver
        }

        /** Follows the ride stored in the settings. */
        fun refresh(session: PassengerPrefs) {
            chatState.rideId = session.storedRideId
        }
    }
}
