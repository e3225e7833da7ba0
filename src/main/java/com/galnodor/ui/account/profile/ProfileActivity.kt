/*
 * Shows the signed-in client's name, phone and email in three text views, read once from the
 * session in onCreate.
 */
package com.galnodor.ui.account.profile

import android.os.Bundle
import android.widget.TextView
import com.galnodor.common.base.BaseActivity
import com.mobapps.client.like.R

/** The signed-in client's profile as stored on the client row. */
class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setupToolbar()
        // When getUser returns null, the safe calls set null text, so each view shows empty.
        val client = getSession().getUser()
        findViewById<TextView>(R.id.profileName)!!.text = client?.getName()
        findViewById<TextView>(R.id.profilePhone)!!.text = client?.getPhone()
        findViewById<TextView>(R.id.profileEmail)!!.text = client?.getEmail()
    }
}
