package com.galnodor.client

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A driver (Taxista row): the names, phone, plate and photo the ride screens show, and the Pix key
 * a ride paid by Pix is paid to.
 */
@ParseClassName("Taxista")
class Driver : ParseObject() {

    var firstName: String?
        get() = getString("nome")
        set(value) = putOrRemove("nome", value)

    var lastName: String?
        get() = getString("sobrenome")
        set(value) = putOrRemove("sobrenome", value)

    var phone: String?
        get() = getString("celular")
        set(value) = putOrRemove("celular", value)

    var photoUrl: String?
        get() = getString("urlFoto")
        set(value) = putOrRemove("urlFoto", value)

    val plate: String?
        get() = getString("placa")

    val pixKey: String?
        get() = getString("chavePix")

    private fun putOrRemove(key: String, value: String?) {
        if (value != null) put(key, value) else remove(key)
    }

    companion object {
        /** The driver's row, fetched; blocks on the network. */
        @JvmStatic
        fun fromId(id: String): Driver? = ParseQuery.getQuery(Driver::class.java).get(id)

        suspend fun getById(id: String): Driver? = withContext(Dispatchers.IO) { fromId(id) }
    }
}
