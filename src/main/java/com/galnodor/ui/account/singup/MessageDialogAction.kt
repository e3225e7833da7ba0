package com.galnodor.ui.account.singup

import android.app.AlertDialog
import android.content.Context
import com.mobapps.client.like.R

/**
 * The dialog that ends the sign-up when the registration is pre-approved: its message, then home.
 */
class MessageDialogAction(private val fragment: SignUpFragment, private val message: String?) : (Context) -> Unit {
    override fun invoke(context: Context) {
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setCancelable(false)
            .setMessage(message ?: context.getString(R.string.sign_up_pre_approved_message))
            .setPositiveButton(R.string.utils_bt_ok) { _, _ -> fragment.openHome(null) }
            .create().show()
    }
}
