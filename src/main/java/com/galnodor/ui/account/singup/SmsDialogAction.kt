package com.galnodor.ui.account.singup

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.google.android.material.textfield.TextInputEditText
import com.mobapps.client.like.R

/**
 * Opens the phone confirmation for the phone typed (as shown, masked); the fragment gets the
 * confirmed phone back in onActivityResult.
 */
class SmsDialogAction(private val context: Context, private val fragment: SignUpFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val phone = fragment.requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).text.toString()
        val intent = Intent(context, ConfirmationCodeActivity::class.java).putExtra("PHONE_ARG", phone)
        fragment.startActivityForResult(intent, SignUpFragment.SMS_REQUEST_CODE)
    }
}
