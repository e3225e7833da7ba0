package com.galnodor.ui.ridedetails

import cn.pedant.SweetAlert.SweetAlertDialog

// Esta clase es una implementación de OnSweetClickListener para cerrar el diálogo.
class DismissDialogListener : SweetAlertDialog.OnSweetClickListener {
    /**
     * Whenever onClick is called, the dialog passed in is dismissed and nothing else happens.
     */
    override fun onClick(dialog: SweetAlertDialog) {
        dialog.dismiss()
    }
}
