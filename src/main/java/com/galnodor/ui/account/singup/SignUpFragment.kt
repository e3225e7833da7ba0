/*
 * Runs the account sign-up form and implements SignUpView, so the SignUpPresenter built in
 * onViewCreated drives it by calling back to show optional fields, state, city and gender lists,
 * field errors, dialogs, or the home screen. User actions flow the other way: the done card packs
 * every input into a FormData for presenter.submit, and the state list, the city list and the date
 * picker feed selectState, selectCity and setBirthDate. A loading overlay with a window-wide touch
 * block marks work in progress, and the presenter callbacks shown here lift it through
 * hideLoading. Photo capture and SMS phone confirmation return through onActivityResult by request
 * code, and an Install Referrer connection can fill and lock the referrer field. onViewCreated
 * sets things up in a fixed order: presenter and referrer tracking first, then the phone prefill,
 * the field masks and filters, and last the listeners.
 */
package com.galnodor.ui.account.singup

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.InputFilter
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R
import com.galnodor.MobAppsApplication
import com.galnodor.config.SnappyStore
import com.galnodor.ui.account.photo.PhotoActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.notification.NotificationActivity
import com.galnodor.util.LinkHelper
import com.galnodor.util.MaskUtils
import com.galnodor.util.ViewUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SignUpFragment : Fragment(), SignUpView {
    /**
     * Assigned in onViewCreated only when an activity is attached. Every listener and result
     * handler that reaches the presenter relies on it being set by then.
     */
    private lateinit var presenter: SignUpPresenter
    /**
     * Built in initReferrerTracking. readReferrer, the disconnect callback and onDestroyView all
     * work on this one instance.
     */
    private lateinit var referrerClient: InstallReferrerClient
    private var alertDialog: AlertDialog? = null

    companion object {
        const val TAG = "SignUpFragment"
        /**
         * Matched in onActivityResult against the launch of PhotoActivity in showPhotoRequest.
         */
        private const val PHOTO_REQUEST_CODE = 1
        /**
         * Public, unlike the photo code. onActivityResult treats a result carrying this code as
         * the outcome of SMS confirmation.
         */
        const val SMS_REQUEST_CODE = 2
    }

    /**
     * Builds the acceptance line from up to two links, and a null or blank URL drops its link.
     * Each link opens its URL with an ACTION_VIEW intent in whatever app handles it.
     */
    override fun showTerms(termsUseUrl: String?, termsPrivacyUrl: String?) {
        context?.let { context -> ViewUtils.runWithContext(context) {
            var linkPrivacy: CharSequence? = null
            if (!termsPrivacyUrl.isNullOrBlank()) {
                // getText keeps the resource's styling, and the cast requires the result to be a
                // SpannedString.
                val termsPrivacyText = getText(R.string.fragment_sign_up_terms_privacy_label) as SpannedString
                linkPrivacy = LinkHelper.buildLink("privacy", termsPrivacyText, it, termsPrivacyUrl, object : LinkHelper.LinkListener {
                    override fun onLinkClick(url: String) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                })
            }

            var linkUse: CharSequence? = null
            if (!termsUseUrl.isNullOrBlank()) {
                val termsUseText = getText(R.string.fragment_sign_up_terms_use_label) as SpannedString
                linkUse = LinkHelper.buildLink("use", termsUseText, it, termsUseUrl, object : LinkHelper.LinkListener {
                    override fun onLinkClick(url: String) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                })
            }

            // Worked cases: with both URLs the text is "privacy e use"; with only the use URL it
            // is that link alone; with only the privacy URL it is that link; with neither, link is
            // null.
            val link = when {
                (linkPrivacy.isNullOrBlank() && linkUse != null) -> linkUse
                linkUse != null -> TextUtils.concat(linkPrivacy, " e ", linkUse)
                else -> linkPrivacy
            }

            view?.findViewById<TextView>(R.id.sign_up_terms)?.apply {
                // The accept label always comes first. When there is no link, the text is just the
                // label followed by a space.
                text = TextUtils.concat("${getString(R.string.sign_up_accept_terms)} ", link ?: "");
                // LinkMovementMethod is what makes the clickable spans inside the text respond to
                // taps.
                movementMethod = LinkMovementMethod.getInstance();
                ViewUtils.show(this);
            }

            view?.findViewById<LinearLayout>(R.id.sign_up_lyt_terms)?.apply {
                ViewUtils.show(this);
            }
        }
    } }

    override fun showGenders(listOfGenders: List<String>) {
        context?.let { context ->
            ArrayAdapter(context, android.R.layout.simple_list_item_1, listOfGenders).also { adapter ->
                requireView().findViewById<AutoCompleteTextView>(R.id.txtInputGenders).apply {
                    // With no key listener, typing does nothing, so a gender can only come from
                    // the adapter's list.
                    setKeyListener(null);
                    setAdapter(adapter)
                }
            }
            // The genders layout becomes visible only once a list has been supplied.
            ViewUtils.show(requireView().findViewById<TextInputLayout>(R.id.txtLayoutGenders))
        }
    }

    override fun hideStateAndCity() {
        // Both fields are hidden together, because the city list depends on a chosen state (see
        // the state item listener in bindListeners).
        view?.findViewById<TextInputLayout>(R.id.txtLayoutState)?.let { stateLayout ->
            ViewUtils.hide(stateLayout);
        };

        view?.findViewById<TextInputLayout>(R.id.txtLayoutCity)?.let { cityLayout ->
            ViewUtils.hide(cityLayout);
        };
    }

    override fun showPreApprovedDialog(message: String?) {
        context?.let { context -> ViewUtils.runWithContext(context, MessageDialogAction(this, message)) }
    }

    override fun showStates(listStates: List<String?>) {
        // Replaces the state list. Picking an entry runs the item-click listener from
        // bindListeners, which resets the city field and passes the state to the presenter.
        context?.let { context -> ArrayAdapter(context, android.R.layout.simple_list_item_1, listStates).also { adapter -> requireView().findViewById<AutoCompleteTextView>(R.id.txtInputState).apply { setAdapter(adapter) } } }
    }

    override fun setNameAndEmail(name: String?, email: String?) {
        // The name is prefilled but stays editable. The email is prefilled and then disabled, so
        // the user cannot change it.
        name?.let { name ->
            requireView().findViewById<TextInputEditText>(R.id.txtNameInput).apply {
                setText(name);
            }
        }

        email?.let { email ->
            requireView().findViewById<TextInputEditText>(R.id.txtEmailInput).apply {
                setText(email);
                setEnabled(false);
            }
        }
    }

    override fun showMotherNameField() {
        view?.findViewById<TextInputLayout>(R.id.txtMotherName)?.let { ViewUtils.show(it) }
    }

    override fun showMessageCode(messageCode: Int) {
        // Loading is lifted before the toast, which gives touch back to the form.
        hideLoading()
        context?.let { context -> Toast.makeText(context, getString(messageCode), Toast.LENGTH_LONG).show() }
    }

    /**
     * Maps the presenter's error key to a field. Nine keys pick a layout that then receives the
     * message and focus. CITY, STATES, TERMS and GENDER set their own error or toast and skip that
     * shared step. An unknown key only lifts loading.
     */
    override fun showFieldError(focusInput: String, messageCode: Int) {
        hideLoading()
        var focusView: TextInputLayout? = null
        when (focusInput) {
            "ERROR_NAME" -> {
                focusView = requireView().findViewById(R.id.txtName) as TextInputLayout
            }
            "ERROR_BIRTH_DATE" -> {
                focusView = requireView().findViewById(R.id.txtDate) as TextInputLayout
            }
            "ERROR_EMAIL" -> {
                focusView = requireView().findViewById(R.id.txtEmail) as TextInputLayout
            }
            "ERROR_PHONE" -> {
                focusView = requireView().findViewById(R.id.txtPhone) as TextInputLayout
            }
            "ERROR_MOTHER_NAME" -> {
                focusView = requireView().findViewById(R.id.txtMotherName) as TextInputLayout
            }
            "ERROR_PASSWORD" -> {
                focusView = requireView().findViewById(R.id.txtPassword) as TextInputLayout
            }
            "ERROR_PASSWORD_CONFIRM" -> {
                focusView =
                    requireView().findViewById(R.id.txtConfirmPassword) as TextInputLayout
            }
            "ERROR_CPF" -> {
                focusView = requireView().findViewById(R.id.txtCpf) as TextInputLayout
            }
            "ERROR_REFERRER" -> {
                focusView = requireView().findViewById(R.id.txtReferrer) as TextInputLayout
            }
            "ERROR_CITY" -> {
                // Any code other than the "no cities" one shows a fixed "select a city" text
                // instead of messageCode. With no cities, a toast is shown and the city field is
                // hidden, since nothing could be chosen from it.
                if (messageCode != R.string.fragment_sign_up_no_cities_available_message) {
                    val txvCity = requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity)
                    txvCity.error = getString(R.string.fragment_sign_up_required_select_a_city)
                } else {
                    Toast.makeText(context, getString(messageCode), Toast.LENGTH_LONG).show()
                    ViewUtils.hide(requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity))
                }
            }
            "ERROR_STATES" -> {
                // A state error also hides the city field, because the city list is only loaded
                // after a state is chosen.
                val txvState = requireView().findViewById<TextInputLayout>(R.id.txtLayoutState)
                txvState.error = getString(messageCode)
                ViewUtils.hide(requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity))
            }
            "ERROR_TERMS" -> {
                context?.let { context -> Toast.makeText(context, getString(messageCode), Toast.LENGTH_LONG).show() }
            }
            "ERROR_GENDER" -> {
                val txvGender = requireView().findViewById<TextInputLayout>(R.id.txtLayoutGenders)
                txvGender.error = getString(messageCode)
            }
        }
        // The date layout gets its error but no focus, because the date input's focus listener in
        // bindListeners opens the picker when it gains focus.
        if (focusView != null) {
            focusView.error = getString(messageCode)
            if (focusView != requireView().findViewById<TextInputLayout>(R.id.txtDate)) {
                focusView.requestFocus()
            }
        }
    }

    override fun showReferrerField() {
        view?.findViewById<TextInputLayout>(R.id.txtReferrer)?.let { ViewUtils.show(it) }
    }

    override fun showCpfField() {
        // requireView throws if the view has not been created yet, unlike the view?. calls in the
        // other show methods.
        ViewUtils.show(requireView().findViewById(R.id.txtCpf));
    }

    override fun showPhotoRequest() {
        hideLoading()
        // Loading is lifted first. The dialog cannot be cancelled, and its only button starts
        // PhotoActivity through the host activity with PHOTO_REQUEST_CODE.
        AlertDialog.Builder(context, R.style.AlertDialogTheme)
            .setTitle(getString(R.string.dialog_title_photo_request_message))
            .setCancelable(false)
            .setMessage(getString(R.string.dialog_photo_request_message))
            .setPositiveButton(R.string.dialog_photo_request_positive_label) { di, i ->
                activity?.let { activity ->
                    activity.startActivityForResult(Intent(requireContext(), PhotoActivity::class.java), PHOTO_REQUEST_CODE) }
            }.create().show()
    }

    override fun showSmsDialog() {
        // Cannot be cancelled. OK is handed to SmsDialogAction, and the negative button only lifts
        // loading so the form can be used again.
        context?.let { context ->
            AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.fragment_sign_up_sms_dialog_title))
                .setCancelable(false)
                .setMessage(getString(R.string.fragment_sign_up_sms_dialog_message))
                .setPositiveButton(R.string.utils_bt_ok, SmsDialogAction(context, this))
                .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label) { di, i -> hideLoading() }.create().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // OK with data shows loading while the presenter handles the byte array stored under the
        // "result" extra, which may be null. Any other outcome lifts loading and shows the photo
        // error toast.
        if (requestCode == PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                showLoading()
                presenter.onPhotoResult(data.getByteArrayExtra("result"))
            } else {
                hideLoading();
                context?.let { context -> Toast.makeText(
                    context, getString(R.string.fragment_sign_up_photo_error),
                    Toast.LENGTH_SHORT
                ).show() }
            }
        } else if (requestCode == SMS_REQUEST_CODE) {
            // sms confirmation
            if (resultCode == Activity.RESULT_OK && data != null) {
                showLoading()
                // The confirmed number is written back into the phone field as received. It is
                // then unmasked, the same way submit does, before it goes to the presenter.
                val phoneText = data.getStringExtra("PHONE_ARG")
                if (phoneText != null) {
                    requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).setText(phoneText);
                    val phone = MaskUtils.unmask(phoneText)
                    presenter.onPhoneConfirmed(phone)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel, loading is lifted and a dialog is shown: its positive button reopens
                // showSmsDialog for another try, and its negative button just closes it. Result
                // codes other than OK and CANCELED change nothing.
                hideLoading()
                context?.let {
                    AlertDialog.Builder(it, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.fragment_sign_up_sms_cancel_dialog_title))
                        .setCancelable(false)
                        .setMessage(getString(R.string.fragment_sign_up_sms_user_cancel_message))
                        .setPositiveButton(R.string.fragment_sign_up_sms_cancel_dialog_positive_label) { di, i -> showSmsDialog() }
                        .setNegativeButton(R.string.fragment_sign_up_sms_cancel_dialog_negative_label, null)
                        .create().show()
                }
            }
        }
    }

    private fun clearFieldErrors() {
        // Turning error display off on each of these 12 layouts removes any text set by
        // showFieldError, so only errors from the new submit appear.
        requireView().findViewById<TextInputLayout>(R.id.txtEmail).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtPhone).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtName).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtDate).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtCpf).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtLayoutState).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtConfirmPassword).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtPassword).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtReferrer).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtMotherName).apply {
            isErrorEnabled = false
        }
        requireView().findViewById<TextInputLayout>(R.id.txtLayoutGenders).apply {
            setErrorEnabled(false)
        }
        // Clearing focus from the date input means the next focus on it counts as a change and
        // runs its listener again.
        requireView().findViewById<TextInputEditText>(R.id.txtDateInput).apply {
            clearFocus()
        }
    }

    private fun prefillPhone() {
        // The "phone" argument fills the phone input unless it is missing, empty or "-1". This
        // runs before setupFormFields, so the mask watcher added there does not see this text.
        val bundle = arguments
        if (bundle != null) {
            val cellphone = bundle.getString("phone")
            if (cellphone != null && cellphone.length > 0 && cellphone != "-1"){
                requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).setText(cellphone);
            }
        }
    }

    private fun hideLoading() {
        // The touch block is cleared only when the overlay view is found. Without a view, the
        // window flags stay as they are.
        view?.findViewById<RelativeLayout>(R.id.sign_up_lyt_loading)?.let {
            ViewUtils.hide(it)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun bindListeners() {
        requireView().findViewById<CardView>(R.id.cv_done).setOnClickListener {
            // Steps run in this order: block input, drop the errors from the last attempt, then
            // submit. Errors come back through showFieldError or showMessageCode, and both call
            // hideLoading first.
            showLoading()
            clearFieldErrors()
            // Phone and CPF are sent unmasked. Every other value is sent as typed, including empty
            // strings for fields that are still hidden.
            presenter.submit(SignUpPresenter.FormData(
                name = requireView().findViewById<TextInputEditText>(R.id.txtNameInput).text.toString(),
                motherName = requireView().findViewById<TextInputEditText>(R.id.txtMotherNameInput).text.toString(),
                email = requireView().findViewById<TextInputEditText>(R.id.txtEmailInput).text.toString(),
                password = requireView().findViewById<TextInputEditText>(R.id.txtPasswordInput).text.toString(),
                passwordConfirm = requireView().findViewById<TextInputEditText>(R.id.txtInputConfirmPassword).text.toString(),
                phone = MaskUtils.unmask(requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).text.toString()),
                cpf = MaskUtils.unmask(requireView().findViewById<TextInputEditText>(R.id.txtCpfInput).text.toString()),
                cityName = requireView().findViewById<AutoCompleteTextView>(R.id.txtInputCity).text.toString(),
                stateName = requireView().findViewById<AutoCompleteTextView>(R.id.txtInputState).text.toString(),
                termsAccepted = requireView().findViewById<CheckBox>(R.id.checkBoxTerms).isChecked,
                referrer = requireView().findViewById<TextInputEditText>(R.id.txtReferrerInput).text.toString(),
                gender = requireView().findViewById<AutoCompleteTextView>(R.id.txtInputGenders).text.toString(),
            ))
        }

        // Each of these six listeners shows its field's hint only while the field has focus and
        // clears the hint when focus leaves.
        requireView().findViewById<TextInputEditText>(R.id.txtEmailInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtEmailInput).apply {
            hint = if (hasFocus) { getString(R.string.sign_up_type_your_email_hint) } else ""
        } }

        requireView().findViewById<TextInputEditText>(R.id.txtNameInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtNameInput).apply {
            hint = if (hasFocus) { getString(R.string.sign_up_type_your_name_hint) } else ""
        } }

        requireView().findViewById<TextInputEditText>(R.id.txtMotherNameInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtMotherNameInput).apply {
            hint = if (hasFocus) { getString(R.string.sign_up_type_mother_name_hint) } else ""
        } }

        requireView().findViewById<TextInputEditText>(R.id.txtReferrerInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtReferrerInput).apply {
            hint = if (hasFocus) { getString(R.string.fragment_sign_up_referrer) } else ""
        } }

        requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).apply {
            hint = if (hasFocus) { getString(R.string.sign_up_type_your_phone_number_hint) } else ""
        } }

        requireView().findViewById<TextInputEditText>(R.id.txtCpfInput).setOnFocusChangeListener { v, hasFocus -> requireView().findViewById<TextInputEditText>(R.id.txtCpfInput).apply {
            hint = if (hasFocus) { getString(R.string.sign_up_insert_cpf_hint) } else ""
        } }

        // Focus on the date input disables its layout and opens the picker. The layout stays
        // disabled until a date is set or the picker is cancelled. Losing focus only clears the
        // hint.
        requireView().findViewById<TextInputEditText>(R.id.txtDateInput).setOnFocusChangeListener{ view, hasFocus -> if (hasFocus) {
            requireView().findViewById<TextInputLayout>(R.id.txtDate).setEnabled(false);
            showDatePicker(view);
        } else requireView().findViewById<TextInputEditText>(R.id.txtDateInput).setHint("") }

        // The click listener covers a tap on a field that already has focus, where the focus
        // listener would not fire again.
        requireView().findViewById<TextInputEditText>(R.id.txtDateInput).setOnClickListener { view -> if (view.isFocusable) {
            requireView().findViewById<TextInputLayout>(R.id.txtDate).setEnabled(false);
            showDatePicker(view);
        } }

        requireView().findViewById<AutoCompleteTextView>(R.id.txtInputCity).setOnItemClickListener { parent, view, position, id ->
            requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity).isErrorEnabled = false
            // The city is read from the adapter, so it matches a list entry rather than free text
            // typed into the field.
            val city = parent.adapter.getItem(position) as String
            presenter.selectCity(city)
        }

        requireView().findViewById<AutoCompleteTextView>(R.id.txtInputState).setOnItemClickListener { parent, view, position, id ->
            requireView().findViewById<AutoCompleteTextView>(R.id.txtInputCity).apply { setAdapter(null); setText("") }
            ViewUtils.show(requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity))
            requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity).setEnabled(false)
            requireView().findViewById<TextInputLayout>(R.id.txtLayoutState).isErrorEnabled = false
            val state = parent.adapter.getItem(position) as String
            presenter.selectState(state)
        }
    }

    private fun initReferrerTracking(activity: Activity) {
        // The client is built from the host activity. The result is written into the form only
        // when the setup callback reports OK; any other answer ends the connection.
        referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        readReferrer()
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.d(TAG, "initTracking: Unable to connect to the service.")
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.d(TAG, "initTracking: InstallReferrer not supported.")
                    }
                    InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                        Log.d(TAG, "initTracking: Error of development.")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                        Log.d(TAG, "initTracking: Service disconnected.")
                    }
                }
                // Only the OK path keeps the connection open, because readReferrer ends it after
                // reading. Every other code closes it here.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // On disconnect, the same listener reconnects, so the setup callback runs again
                // and may lead to another read.
                referrerClient.startConnection(this)
            }
        })
    }

    // Rejects input containing surrogate (e.g. emoji) or other-symbol characters.
    private class SafeTextFilter: InputFilter {
        /**
         * Returning "" discards the whole inserted range, not only the offending characters, while
         * null accepts the input unchanged. For example, pasting "ab" followed by an emoji inserts
         * nothing, because the emoji is stored as two surrogate chars.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            for (i in start until end) {
                when(Character.getType(source[i])) {
                    Character.SURROGATE.toInt(), Character.OTHER_SYMBOL.toInt() -> {
                        return "";
                    }
                }
            }
            return null;
        }
    }

    private fun setupFormFields() {
        activity?.setTitle("Criar Conta");
        requireView().findViewById<TextInputEditText>(R.id.txtPhoneInput).apply {
            // Phone and CPF text pass through mask watchers with these patterns. Submit and the
            // SMS result strip the mask with MaskUtils.unmask.
            addTextChangedListener(MaskUtils.createMaskWatcher(this, "(##) #####-####"))
        }
        requireView().findViewById<TextInputEditText>(R.id.txtCpfInput).apply {
            addTextChangedListener(MaskUtils.createMaskWatcher(this, "###.###.###-##"))
        }
        requireView().findViewById<TextInputEditText>(R.id.txtNameInput).apply {
            // setFilters replaces the view's whole filter array, so any filter set in the layout
            // is dropped for these three fields.
            setFilters(arrayOf(SafeTextFilter()));
        }
        requireView().findViewById<TextInputEditText>(R.id.txtEmailInput).apply {
            setFilters(arrayOf(SafeTextFilter()));
        }
        requireView().findViewById<TextInputEditText>(R.id.txtPasswordInput).apply {
            setFilters(arrayOf(SafeTextFilter()));
        }

        // The city field stays hidden until a state is chosen or fillProfile supplies a city.
        ViewUtils.hide(requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity));
        view?.findViewById<RelativeLayout>(R.id.sign_up_lyt_loading)?.let {
            ViewUtils.hide(it);
            // On API 21 and lower, bringToFront raises the overlay above its sibling views in
            // drawing order.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                it.bringToFront();
        };
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.also {
            // The application is cast to MobAppsApplication to supply the config, the session
            // manager and the SnappyStore instance to the presenter.
            val app = it.application as MobAppsApplication;
            presenter = SignUpPresenter(this, app.appConfigCloud, SnappyStore.getInstance(app), app.sessionManager);
            initReferrerTracking(it);
        }

        // The phone is prefilled before the masks and filters are attached. Listeners are bound
        // last, once every field is configured.
        prefillPhone();
        setupFormFields();
        bindListeners();
    }

    private fun readReferrer() {
        try {
            // Reading can throw RemoteException, which is caught and printed, and then nothing is
            // filled.
            val response = referrerClient.installReferrer
            val referrer = response.installReferrer
            // Only a referrer exactly 10 characters long fills the field (while the form is shown).
            // The field is then locked so the user cannot change it. Any other length leaves the
            // field free to edit.
            if (referrer.length == 10) {
                // The view may already be gone when the callback arrives; the safe calls then skip
                // the fill.
                val inputReferrer = view?.findViewById<TextInputEditText>(R.id.txtReferrerInput)
                inputReferrer?.setText(referrer)
                inputReferrer?.setEnabled(false)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            // The connection is closed after this single read, whether it answered or failed.
            referrerClient.endConnection()
        }
    }


    override fun fillProfile(birthDate: Date?, state: String?, cityName: String?) {
        // Ignored unless the fragment is visible. Each null argument leaves its field untouched.
        if (isVisible) {
            birthDate?.let {
                requireView().findViewById<TextInputEditText>(R.id.txtDateInput).apply {
                    // For example, 5 March 1990 is shown as "05/03/1990".
                    setText(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(it.time))
                }
            }
            state?.let {
                requireView().findViewById<AutoCompleteTextView>(R.id.txtInputState).apply {
                    setText(it)
                }
            }
            cityName?.let {
                requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity).apply {
                    // The city layout is shown here because setupFormFields hides it until a city
                    // exists.
                    ViewUtils.show(this)
                }
                requireView().findViewById<AutoCompleteTextView>(R.id.txtInputCity).apply {
                    setText(it)
                    clearFocus()
                }
            }
            activity?.let { ViewUtils.hideKeyboard(it) }
        }
    }

    private fun showDatePicker(view: View) {
        // The keyboard is hidden so it does not cover the dialog. The picker opens on today's
        // date.
        activity?.let { ViewUtils.hideKeyboard(it) }
        val c = Calendar.getInstance();
        val datePickerDialog = DatePickerDialog(view.context, R.style.DatePickerDialogTheme, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                // DatePicker months are zero-based like Calendar's: picking 5 March 1990 gives
                // month 2 and the text "05/03/1990". set leaves hour, minute and second at their
                // current values, so the Date passed to setBirthDate carries them.
                c.set(year, month, day);
                requireView().findViewById<TextInputEditText>(R.id.txtDateInput).apply {
                    setText(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(c.time))
                }
                presenter.setBirthDate(c.time);
                requireView().findViewById<TextInputLayout>(R.id.txtDate).apply { setEnabled(true); };
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        // Outside taps cannot dismiss the picker. On cancel, the input loses focus so a later tap
        // refocuses it and reopens the picker, and the layout is enabled again as after a date is
        // set.
        datePickerDialog.setCanceledOnTouchOutside(false);
        datePickerDialog.setOnCancelListener {
            requireView().findViewById<TextInputEditText>(R.id.txtDateInput).apply{ clearFocus(); };
            requireView().findViewById<TextInputLayout>(R.id.txtDate).apply{ setEnabled(true); };
        }
        datePickerDialog.show();
    }

    private fun showLoading() {
        view?.findViewById<RelativeLayout>(R.id.sign_up_lyt_loading)?.let {
            ViewUtils.show(it);
            // FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the overlay is shown.
            // Every path that ends loading must call hideLoading, or the screen stays
            // unresponsive.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    override fun showBirthDateField() {
        ViewUtils.show(requireView().findViewById<TextInputLayout>(R.id.txtDate))
    }

    override fun openHome(alert: String?) {
        context?.let { context -> ViewUtils.runWithContext(context) {
            // With a non-null alert, NotificationActivity is opened with the "alert" extra;
            // otherwise MainActivity is opened. After the start, loading is lifted and the host
            // activity is finished.
            var intent = Intent(it, MainActivity::class.java)
            alert?.let { a ->
                intent = Intent(it, NotificationActivity::class.java)
                intent.putExtra("alert", a)
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent)
            hideLoading()
            activity?.finish()
        } }
    }

    override fun showCities(listCities: List<String?>) {
        context?.let { context ->
            requireView().findViewById<TextInputLayout>(R.id.txtLayoutCity).setEnabled(true);
            ArrayAdapter(context, android.R.layout.simple_list_item_1, listCities).also { adapter -> requireView().findViewById<AutoCompleteTextView>(R.id.txtInputCity).apply {
                setAdapter(adapter);
            } } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        return view;
    }

    override fun onDestroyView() {
        // The referrer connection made for this view ends with it, even when no read has come.
        referrerClient.endConnection()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The birth date text is left out of the saved view state (a new presenter holds no date),
        // while the field keeps showing the date the presenter holds.
        view?.findViewById<EditText>(R.id.txtDateInput)?.isSaveEnabled = false;
        super.onSaveInstanceState(outState);
    }
}
