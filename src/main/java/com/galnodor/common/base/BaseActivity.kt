package com.galnodor.common.base

import android.view.MenuItem
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.ClientManager
import com.parse.ParseUser

/**
 * Base of the app's screens: the application, the session, the toolbar and short messages.
 */
abstract class BaseActivity : AppCompatActivity() {

    val mobAppsApplication: MobAppsApplication
        get() = application as MobAppsApplication

    fun getApp(): MobAppsApplication = mobAppsApplication

    fun getSession(): Session = Session(mobAppsApplication)

    /** The signed-in passenger: the Parse user, the local settings and the Cliente row. */
    class Session(private val app: MobAppsApplication) {
        fun isLoggedIn(): Boolean = ParseUser.getCurrentUser() != null

        fun getConfig(): PassengerPrefs = app.sessionManager

        fun getUser(): Client? = ClientManager.getInstance()
    }

    fun setToolbarTitle(@StringRes title: Int) {
        supportActionBar?.setTitle(title)
    }

    /** Shows the back arrow, which closes the screen. */
    fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    open fun showMessage(@StringRes message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
