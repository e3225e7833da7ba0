/*
 * Runs the sign-in screen as the view side of SignInPresenter: the user types a masked phone
 * number and the fragment passes the unmasked value and password to the presenter, which answers
 * through the SignInView callbacks below. Each phone edit hides and clears the password, tells the
 * presenter, and recolours the submit card. showProgress and hideProgress share the loading
 * overlay and the window's FLAG_NOT_TOUCHABLE, so each presenter outcome must end in hideProgress.
 * Facebook sign-in goes through Parse, with the activity result relayed back in onActivityResult.
 */
package com.galnodor.ui.account.singin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R
import com.galnodor.MobAppsApplication
import com.galnodor.R.id as ViewIds
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.passwordrecovery.ForgotPasswordActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.util.Constants
import com.galnodor.util.SignInFormValidator
import com.galnodor.util.MaskUtils
import com.galnodor.util.ViewUtils
import com.parse.LogInCallback
import com.parse.facebook.ParseFacebookUtils

class SignInFragment : Fragment(), SignInView {

    /**
     * Built in onViewCreated from the current context; only updateSubmitColor reads it.
     */
    private lateinit var validation: SignInFormValidator
    /**
     * Assigned in onViewCreated only while an activity is attached; the listeners and the Facebook
     * callback call it, so touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: SignInPresenter
    /**
     * Set true by showDriverMessage and reset by showPasswordField; openForgotPassword uses it to
     * choose between an info dialog and the recovery screen.
     */
    private var isDriver = false
    /**
     * Kept so that showFacebookDialog does not open a second dialog while one is still showing.
     */
    private var facebookDialog: android.app.AlertDialog? = null
    /**
     * True only inside the Facebook dialog's OK handler; navigateToSignUp reads it to leave out
     * the phone argument.
     */
    private var isFacebook = false

    private val facebookPermissions = arrayListOf("email", "public_profile")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onPause() {
        hideKeyboard()
        super.onPause()
    }

    /**
     * The validator and presenter must exist before setupListeners, because it calls
     * updateSubmitColor at once and its listeners call the presenter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        validation = SignInFormValidator(context)

        activity?.let { activity ->
            val app = activity.application as MobAppsApplication
            val appConfig = app.appConfigCloud
            val appDatabase = AppRoomDatabase.getInstance(app)
            val passengerPreferences = app.sessionManager
            presenter = SignInPresenter(this, appConfig, appDatabase, passengerPreferences)
        }
        setupViews()
        setupListeners()
    }

    private fun setupListeners() {
        // Sets the card colour for any text already present, before the first edit fires the
        // watcher.
        updateSubmitColor()

        requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showKeyboard()
                requireView().findViewById<EditText>(ViewIds.txtPhoneInput).hint = getString(R.string.sign_up_type_your_phone_number_hint)
            } else {
                requireView().findViewById<EditText>(ViewIds.txtPhoneInput).hint =""
            }
        }
        requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).addTextChangedListener(object : TextWatcher {
            // The submit colour follows the text as it is after the edit.
            override fun afterTextChanged(editable: Editable) { updateSubmitColor() }

            // Any phone change hides and empties the password, so a password never stays paired
            // with a different number; it reappears only when the presenter calls
            // showPasswordField.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                resetPasswordInput()
                presenter.onPhoneChanged()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<TextInputEditText>(ViewIds.txtPasswordInput).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showKeyboard()
            }
        }

        requireView().findViewById<TextView>(ViewIds.forgetPassword).setOnClickListener {  openForgotPassword() }

        // Errors are cleared and touches are blocked before the request starts, so a second tap
        // cannot send a second sign-in while the presenter works.
        requireView().findViewById<CardView>(ViewIds.cardSignIn).setOnClickListener {
            clearErrors()
            showProgress()
            hideKeyboard()
            val phone = MaskUtils.unmask(requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).text.toString())
            val password = requireView().findViewById<TextInputEditText>(ViewIds.txtPasswordInput).text.toString()
            presenter.signIn(phone, password)
        }

        // Focusing an empty phone field also runs the focus listener above, which opens the
        // keyboard and sets the hint.
        if (requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).length() == 0)
            requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).requestFocus()
    }

    /**
     * Removes the errors left by the previous attempt; new ones arrive only through
     * showFieldError.
     */
    private fun clearErrors() {
        requireView().findViewById<TextInputLayout>(ViewIds.txtPhone).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(ViewIds.txtPassword).isErrorEnabled = false
    }

    private fun setupViews() {
        activity?.title = "Entrar"

        // The pattern holds 11 digit slots, so a complete number such as (11) 98765-4321 is 15
        // characters long.
        requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).addTextChangedListener(MaskUtils.createMaskWatcher(requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput), "(##) #####-####"))

        // ORing keeps the existing paint flags and only adds the underline.
        requireView().findViewById<TextView>(ViewIds.forgetPassword).paintFlags = requireView().findViewById<TextView>(ViewIds.forgetPassword).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // The overlay starts hidden; on API 21 and below it is also moved to the end of its
        // parent's child order so it is drawn over the form.
        view?.findViewById<RelativeLayout>(ViewIds.viewLoading)?.let {
            ViewUtils.hide(it)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                it.bringToFront()
        }
    }

    /**
     * Colour only, because the card's click listener does not check it. The length test counts the
     * mask characters: "(11) 98765" has 10 and stays dark, while "(11) 98765-" has 11 and turns
     * primary, provided validateRequired also passes.
     */
    private fun updateSubmitColor() {
        view?.findViewById<TextInputEditText>(ViewIds.txtPhoneInput)?.let {
            if (!it.text.isNullOrBlank() && validation.validateRequired(it) && it.length() > 10) {
                requireView().findViewById<CardView>(ViewIds.cardSignIn).setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.primary, null))
                return
            }
        }
        requireView().findViewById<CardView>(ViewIds.cardSignIn).setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.darker_color, null))
    }

    /**
     * Passing the fragment lets the login result come back through onActivityResult; the callback
     * hands both user and error to the presenter to decide the outcome.
     */
    override fun setupFacebookLogin() {
        requireView().findViewById<ImageView>(ViewIds.loginFacebook).setOnClickListener {
            showProgress()
            ParseFacebookUtils.logInWithReadPermissionsInBackground(this@SignInFragment, facebookPermissions, LogInCallback { user, err -> presenter.onFacebookLogin(user, err) })
        }

        ViewUtils.show(requireView().findViewById<RelativeLayout>(ViewIds.facebookContainer))
        ViewUtils.show(requireView().findViewById<ImageView>(ViewIds.loginFacebook))
    }

    /**
     * showPasswordField resets isDriver to false, so the flag must be set after that call, not
     * before.
     */
    override fun showDriverMessage() {
        showPasswordField()
        isDriver = true
        android.app.AlertDialog.Builder(context).setTitle(getString(R.string.fragment_sign_in_driver_title)).setMessage(getString(R.string.fragment_sign_in_driver_massage)).setPositiveButton(R.string.master_ok, null).create().show()
    }

    /**
     * A new dialog is built only when none exists or the last one is no longer showing. OK leads
     * to sign-up without the phone, while Cancel or dismissal tells the presenter and removes the
     * overlay.
     */
    override fun showFacebookDialog() {
         val ctx = context
        if (facebookDialog == null || (facebookDialog != null && !facebookDialog!!.isShowing)) {
            val builder = android.app.AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                    .setTitle(getString(R.string.fragment_sign_in_facebook_dialog_title))
                    .setMessage(getString(R.string.fragment_sign_in_facebook_dialog_message))
            builder.setPositiveButton(R.string.master_ok) { di, i ->
                isFacebook = true
                navigateToSignUp()
                // The flag serves this navigation only, so a later phone sign-up passes the phone.
                isFacebook = false
            }
            builder.setNegativeButton(R.string.main_cancel_bt) { di, i ->
                presenter.onFacebookSignUpCancelled()
                hideProgress()
            }
            // Back or a tap outside cancels the sign-up as the cancel button does.
            builder.setOnCancelListener {
                presenter.onFacebookSignUpCancelled()
                hideProgress()
            }
            facebookDialog = builder.create()
            if (facebookDialog != null)
                facebookDialog!!.show()
        }
    }

    /**
     * Drivers get an info dialog only. Everyone else opens ForgotPasswordActivity with the phone
     * text under PHONE_ARG, still in its masked form.
     */
    override fun openForgotPassword() {
        if (isDriver)
            android.app.AlertDialog.Builder(context).setTitle(getString(R.string.login_forgot_password)).setMessage(getString(R.string.fragment_sign_in_driver_forgot_password_dialog_message)).setPositiveButton(R.string.master_ok, null).create().show()
        else {
            val intent = Intent(activity, ForgotPasswordActivity::class.java)
            val args = Bundle()
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            args.putString("PHONE_ARG", requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).text.toString())
            intent.putExtras(args)
            startActivity(intent)
        }
    }


    /**
     * The overlay is hidden even when no toast can be shown; isAdded is checked first because
     * getString needs an attached fragment.
     */
    override fun showMessage(message: Int) {
        hideProgress()
        run {
            if (isAdded)
                context?.let {
                    Toast.makeText(it, getString(message), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * An unknown key sets no error but still removes the overlay.
     */
    override fun showFieldError(focusInput: String, message: Int) {
        when (focusInput) {
            "ERROR_PASSWORD" -> requireView().findViewById<TextInputLayout>(ViewIds.txtPassword).error = getString(message)
            "ERROR_PHONE" -> requireView().findViewById<TextInputLayout>(ViewIds.txtPhone).error = getString(message)
        }
        hideProgress()
    }

    /**
     * Focusing the password field runs its focus listener, which opens the keyboard.
     */
    override fun showPasswordField() {
        isDriver = false
        ViewUtils.show(requireView().findViewById<TextInputLayout>(ViewIds.txtPassword))
        ViewUtils.show(requireView().findViewById<TextView>(ViewIds.forgetPassword))
        requireView().findViewById<TextInputEditText>(ViewIds.txtPasswordInput).requestFocus()

        hideProgress()
    }

    /**
     * The destination is chosen in order: a ride in progress opens TrafficCorrida, otherwise an
     * active search opens ConfirmarActivity, otherwise MainActivity. The cast fails if no activity
     * is attached. Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and the
     * sign-in activity is finished afterwards.
     */
    override fun openHome() {
        val app = activity?.application as MobAppsApplication

        app.fetchLastRace()

        var intent = Intent(context, MainActivity::class.java)

        if (app.sessionManager.isRideInProgress) {
            intent = Intent(context, TrafficCorrida::class.java)
            intent.putExtra(Constants.MEETING_REQUEST, true)
        } else {
            if (app.sessionManager.isSearching) {
                intent = Intent(context, ConfirmarActivity::class.java)
                intent.putExtra(Constants.CONFIRM_REQUEST, true)
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)

        activity?.finish()
    }

    /**
     * The phone route passes the masked phone under "phone" only when the field is not empty. The
     * Facebook route passes no arguments.
     */
    override fun navigateToSignUp() {
        hideProgress()
        if (!isFacebook) {
            val args = Bundle()
            if (requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).text.toString().isNotEmpty())
                args.putString("phone", requireView().findViewById<TextInputEditText>(ViewIds.txtPhoneInput).text.toString())
            view?.let {
                Navigation.findNavController(it).navigate(R.id.action_signInFragment_to_signUpFragment, args)
            }
        }else
            view?.let {
                Navigation.findNavController(it).navigate(R.id.action_signInFragment_to_signUpFragment)
            }
    }

    /**
     * Public so that callers outside the phone watcher can also drop the password step; the field
     * stays hidden until showPasswordField.
     */
    fun resetPasswordInput() {
        ViewUtils.hide(requireView().findViewById<TextView>(ViewIds.forgetPassword))
        requireView().findViewById<EditText>(ViewIds.txtPasswordInput).setText(null)
        ViewUtils.hide(requireView().findViewById<TextInputLayout>(ViewIds.txtPassword))
    }

    /**
     * A cancelled result removes the overlay set by the Facebook click. Every result, whatever its
     * request code, is then forwarded to Parse so that it can finish the login and call the
     * LogInCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED)
            hideProgress()

        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
    }

    private fun showKeyboard() {
        activity?.let { ViewUtils.showKeyboard(it) }
    }

    private fun hideKeyboard() {
        activity?. let { ViewUtils.hideKeyboard(it) }
    }

    /**
     * Blocks all touches on the window until hideProgress clears the flag. If the view or overlay
     * is missing, nothing is shown and nothing is blocked.
     */
    private fun showProgress() {
        view?.findViewById<RelativeLayout>(ViewIds.viewLoading)?.let { viewLoading ->
            ViewUtils.show(viewLoading)
            activity?.let { it.window?.setFlags(FLAG_NOT_TOUCHABLE, FLAG_NOT_TOUCHABLE) }
        }
    }

    /**
     * The flag is cleared only when the overlay is found, matching showProgress, which sets it
     * only in that case.
     */
    private fun hideProgress() {
        view?.findViewById<RelativeLayout>(ViewIds.viewLoading)?.let { viewLoading ->
            ViewUtils.hide(viewLoading)
            activity?.let { it.window?.clearFlags(FLAG_NOT_TOUCHABLE) }
        }
    }

    companion object {
        const val TAG = "SignInFragment"
    }
}
