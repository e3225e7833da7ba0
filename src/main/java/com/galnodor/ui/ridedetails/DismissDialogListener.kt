package com.galnodor.ui.ridedetails

import e.c.a.b
import e.c.a.d_2

// Esta clase es una implementación de b para cerrar el diálogo.
class DismissDialogListener : b {
    /**
     * Whenever a is called, the dialog passed in is dismissed and nothing else happens.
     */
    override fun a(dialog: d_2) {
        dialog.dismiss()
    }
}
