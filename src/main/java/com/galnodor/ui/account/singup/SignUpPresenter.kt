package com.galnodor.ui.account.singup

import com.galnodor.client.Client
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.config.SnappyStore
import com.galnodor.core.ClientManager
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.FormValidator
import com.galnodor.util.ViewUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.mobapps.client.like.R
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Presenter of the sign-up form: states and cities from the server, the form's checks, then
 * (SendRegisterCoroutine) the uniqueness checks, the photo and the phone confirmation, and the
 * passenger's user and Cliente row saved.
 */
class SignUpPresenter(
    val view: SignUpView,
    val configApp: AppConfigManager,
    store: SnappyStore,
    val prefs: PassengerPrefs
) : BasePresenter() {

    data class FormData(
        val name: String,
        val motherName: String,
        val email: String,
        val password: String,
        val passwordConfirm: String,
        val phone: String,
        val cpf: String,
        val cityName: String,
        val stateName: String,
        val termsAccepted: Boolean,
        val referrer: String,
        val gender: String,
    )

    /** The passenger being signed up: the one a Facebook sign-in started (not saved yet), else a new one. */
    val userObject: Client = ClientManager.getInstance()?.takeIf { it.objectId == null } ?: Client()
    /** The values SendRegisterCoroutine gathers for the Cliente row (and the password, photo). */
    val params = HashMap<String, Any>()
    var listStates: List<String?> = emptyList()
    var password: String? = null
    var phoneUser: String? = null
    var stateId: String? = null
    var birthDate: Date? = null
        private set

    private var states: List<ParseObject> = emptyList()
    private var cities: List<ParseObject> = emptyList()
    private var city: ParseObject? = null
    private var form: FormData? = null
    private var confirmedPhone: String? = null

    init {
        view.showTerms(configApp.useLink?.optString("url"), configApp.privacyLink?.optString("url"))
        view.showGenders(Client.genderList)
        if (configApp.isCpfRequired()) view.showCpfField()
        if (configApp.isReferrerEnabled()) view.showReferrerField()
        if (userObject.getName() != null || userObject.getEmail() != null) {
            view.setNameAndEmail(userObject.getName(), userObject.getEmail())
        }
        launch {
            with(SignUpStartCoroutine(this@SignUpPresenter)) { invoke() }
            restoreProfile()
        }
    }

    suspend fun requestAllStates() {
        try {
            val list = ParseQuery.getQuery<ParseObject>("Estado").whereEqualTo("status", true)
                .orderByAscending("nome").find()
            states = list
            if (list.isEmpty()) {
                ViewUtils.runOnMainThread(ShowNoStatesMessageAction(this))
                return
            }
            ListStatesReference(this).set(list.map { it.getString("nome") })
            ViewUtils.runOnMainThread(ShowStatesAction(this, list))
        } catch (e: ParseException) {
            ViewUtils.runOnMainThread(ShowNoStatesMessageAction(this))
        }
    }

    /** Birth date, state and city the passenger already has (a Facebook sign-in, a failed save). */
    private suspend fun restoreProfile() {
        val cityName = Ref.ObjectRef<String?>()
        val stateName = Ref.ObjectRef<String?>()
        val city = userObject.getCity()?.fetchIfNeeded<ParseObject>()
        val state = city?.getParseObject("estado")?.fetchIfNeeded<ParseObject>()
        if (city == null && userObject.getBirthDate() == null) return
        if (state != null) {
            cityName.element = city.getString("nome")
            stateName.element = state.getString("nome")
            stateId = state.objectId
            this.city = city
            RequestCitiesByStateCoroutine(state, this).invoke()
        }
        birthDate = userObject.getBirthDate()
        ViewUtils.runOnMainThread(
            RestoreViewStateAction(userObject, cityName, stateName, this, Continuation<Unit>(coroutineContext) {})
        )
    }

    fun selectState(name: String) {
        val state = states.firstOrNull { it.getString("nome") == name }
        stateId = state?.objectId
        city = null
        launch { RequestCitiesByStateCoroutine(state, this@SignUpPresenter).invoke() }
    }

    fun cacheCities(list: List<ParseObject>) {
        cities = list
    }

    fun selectCity(name: String) {
        city = cities.firstOrNull { it.getString("nome") == name }
    }

    fun setBirthDate(date: Date) {
        birthDate = date
    }

    /** Checks the form field by field (the first fault is shown), then registers in the background. */
    fun submit(data: FormData) {
        when (SignUpErrorSwitchMap.NAME_CASES[FormValidator.validateName(data.name).ordinal]) {
            1 -> return view.showFieldError("ERROR_NAME", R.string.sign_up_name_size_error)
            2 -> return view.showFieldError("ERROR_NAME", R.string.sign_up_name_format_error)
        }
        when (SignUpErrorSwitchMap.MOTHER_NAME_CASES[FormValidator.validateName(data.motherName).ordinal]) {
            1 -> return view.showFieldError("ERROR_MOTHER_NAME", R.string.sign_up_name_size_error)
            2 -> return view.showFieldError("ERROR_MOTHER_NAME", R.string.sign_up_name_format_error)
        }
        if (!FormValidator.isValidEmail(data.email)) return view.showFieldError("ERROR_EMAIL", R.string.sign_up_invalid_email)
        if (!FormValidator.isValidPhone(data.phone)) return view.showFieldError("ERROR_PHONE", R.string.sign_up_invalid_phone)
        if (data.password.length < 6) return view.showFieldError("ERROR_PASSWORD", R.string.sign_up_invalid_password)
        if (!FormValidator.arePasswordsValid(data.password, data.passwordConfirm)) {
            return view.showFieldError("ERROR_PASSWORD_CONFIRM", R.string.sign_up_passwords_differ)
        }
        if (configApp.isCpfRequired() && !FormValidator.isValidCpf(data.cpf)) {
            return view.showFieldError("ERROR_CPF", R.string.sign_up_invalid_cpf)
        }
        if (stateId == null) return view.showFieldError("ERROR_STATES", R.string.sign_up_select_a_state)
        if (!FormValidator.containsCity(cities, data.cityName)) {
            return view.showFieldError("ERROR_CITY", R.string.fragment_sign_up_required_select_a_city)
        }
        if (!Client.genderList.contains(data.gender)) return view.showFieldError("ERROR_GENDER", R.string.sign_up_select_a_gender)
        if (!data.termsAccepted) return view.showFieldError("ERROR_TERMS", R.string.sign_up_accept_terms_error)
        city = cities.first { it.getString("nome").equals(data.cityName, true) }
        form = data
        launch { SendRegisterCoroutine(this@SignUpPresenter, data).run() }
    }

    fun hasEmail(): Boolean = !userObject.getEmail().isNullOrEmpty()

    fun savePhone(phone: String) {
        phoneUser = phone
    }

    fun savePassword(password: String) {
        this.password = password
    }

    /** The photo taken (PhotoActivity): kept on the passenger, and the sign-up goes on. */
    fun onPhotoResult(photo: ByteArray?) {
        val data = form
        if (photo == null || data == null) return ShowPhotoErrorAction(this, this).invoke()
        userObject.setPhotoLocal(photo)
        launch { SendRegisterCoroutine(this@SignUpPresenter, data).run() }
    }

    /** The photo the passenger has (taken, or from Facebook) as a saved file, in params["PHOTO_KEY"]. */
    suspend fun uploadPhoto() {
        val bytes = userObject.getPhotoLocal() ?: return
        val file = ParseFile("photo.jpg", bytes, "image/jpeg")
        file.save()
        params["PHOTO_KEY"] = file
    }

    /** The phone confirmed by its code: the sign-up goes on with it. */
    fun onPhoneConfirmed(phone: String) {
        val data = form?.copy(phone = phone) ?: return
        confirmedPhone = phone
        form = data
        launch { SendRegisterCoroutine(this@SignUpPresenter, data).run() }
    }

    /**
     * Signs the passenger up (user name: the phone's digits) and saves the Cliente row, once the
     * phone is confirmed by SMS when the SMS service is on.
     */
    suspend fun saveClient() {
        val phone = PhoneUserReference(this).get() as String
        if (configApp.isSmsActive() && confirmedPhone != phone) {
            ViewUtils.runOnMainThread(ShowSmsDialogAction(this))
            return
        }
        val data = form ?: return
        try {
            val user = ParseUser()
            user.username = phone
            user.setPassword(PasswordReference(this).get() as String)
            user.signUp()
            prefs.setSessionToken(user.sessionToken)
            for ((key, value) in params) {
                if (key != "PASSWORD_KEY" && key != "STATE_KEY_ID" && key != "PHOTO_KEY") userObject.put(key, value)
            }
            userObject.setProfilePhoto(params["PHOTO_KEY"] as ParseFile?)
            userObject.setPhotoLocal(null)
            userObject.setUser(user)
            userObject.setCity(city)
            userObject.setMotherName(data.motherName)
            userObject.setGender(parseGender(data.gender))
            if (data.referrer.isNotBlank()) userObject.put("referrer", data.referrer)
            userObject.save()
            ClientManager.initialize()
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(FetchInstanceIdSuccessListener(this))
            ViewUtils.runOnMainThread(PreApproveRegistrationAction(this))
        } catch (e: ParseException) {
            ViewUtils.runOnMainThread(RegistrationErrorAction(this, e))
        } catch (e: Exception) {
            ViewUtils.runOnMainThread(RegisterFailedAction(this))
        }
    }

    /** Forgets the values sent; what was typed stays on the form and on userObject. */
    fun clearSignUp() {
        params.clear()
    }

    /** After a failed save: no session is kept, and the next submit starts over. */
    fun resetState() {
        clearSignUp()
        ParseUser.logOut()
    }

    companion object {
        /**
         * Asks the server whether a value is already registered: params "field" (cpf, email,
         * phone, referrer), "input" and "app". Blocks on the network.
         */
        fun checkExists(params: Map<String, String>): Boolean =
            ParseCloud.callFunction<Boolean>("checkExists", params) == true

        /** The stored gender code ("1".."4", see FormValidator.genderLabel) of a label or a Facebook value. */
        fun parseGender(gender: String): String = when (gender.lowercase()) {
            "male", "masculino" -> "1"
            "female", "feminino" -> "2"
            "other", "outro" -> "3"
            else -> "4"
        }
    }
}
