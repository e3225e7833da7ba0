/*
 * Builds the settings screen and hands its logic to a SettingsPresenter, which gets the cloud app
 * config, the session manager and the Room database. onCreate creates the presenter and calls
 * start before wiring the click listeners. The presenter answers through the SettingsView methods:
 * logout and showLegalLinks. The profile and password cards open their screens directly, while the
 * logout card goes through the presenter.
 */
package com.galnodor.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import com.galnodor.R
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.account.profile.ProfileActivity
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.galnodor.util.visible

class SettingsActivity : BaseActivity(), SettingsView {

    /**
     * Assigned in onCreate; the logout listener and the SettingsView callbacks depend on it being
     * set first.
     */
    private lateinit var presenter: SettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.mobapps.client.like.R.layout.activity_settings)

        // Crear presenter
        presenter = SettingsPresenter(
            this,
            mobAppsApplication.appConfigCloud,
            mobAppsApplication.sessionManager,
            AppRoomDatabase.getInstance(this)
        )

        // Cargar configuración
        presenter.start()

        // Configurar click listeners
        setupClickListeners()
    }

    private fun setupClickListeners() {

        // Botón back
        findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Opción de perfil
        findViewById<CardView>(R.id.profileCard).setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
        }

        // Opción de contraseña
        findViewById<CardView>(R.id.passwordCard).setOnClickListener {
            val intent = Intent(this, ConfirmationCodeActivity::class.java)
            startActivity(intent)
        }

        // Botón de cerrar sesión
        findViewById<CardView>(R.id.logoutCard).setOnClickListener {
            presenter.onLogoutClicked()
        }
    }

    /**
     * Clears the global client first, so LoginActivity does not start with the old session still
     * held.
     */
    override fun logout() {
        // Limpiar sesión global
        mobAppsApplication.clearCurrentClient()

        // Redirigir al login
        val intent = Intent(this, LoginActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK;
        // together they empty the back stack, so Back from login cannot reach settings again.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * An empty link leaves its card at its layout visibility with no listener; for example,
     * privacy "" with a non-empty terms URL shows only the terms card.
     */
    override fun showLegalLinks(privacy: String, terms: String) {
        // Configurar Legal y privacidad
        if (privacy.isNotEmpty()) {
            val settingsPrivacy = findViewById<CardView>(R.id.settingsPrivacy)
            settingsPrivacy.visible()
            settingsPrivacy.setOnClickListener {
                // ACTION_VIEW lets any app that handles the URI open it, such as a browser for an
                // http link.
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(privacy))
                startActivity(intent)
            }
        }

        // Configurar términos
        if (terms.isNotEmpty()) {
            val settingsTerms = findViewById<CardView>(R.id.settingsTerms)
            settingsTerms.visible()
            settingsTerms.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(terms))
                startActivity(intent)
            }
        }
    }

}
