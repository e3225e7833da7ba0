/*
 * Shows a wallet screen where the user picks a payment method, browses saved cards, sees credit
 * and debit balances and toggles the use of credits. onCreate reads lat, lng and backToSelect from
 * the launching intent, then builds a WalletPresenter with itself as the view, starts it and
 * passes the location. Only after that does it wire the click listeners, so every tap can forward
 * to an existing presenter. The overridden view methods repaint the screen, and exactly one method
 * card is highlighted at a time: selectPayment colours one card and resetPaymentMethod whitens the
 * others. finishWithChange returns the PAYMENT_CHANGE flag and the selected card id to the caller.
 */
package com.galnodor.ui.wallet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.mobapps.client.like.R
import com.galnodor.MobAppsApplication
import com.galnodor.adapter.CardAdapter
import com.galnodor.adapter.ItemClickListener
import com.galnodor.client.PaymentMethod
import com.galnodor.common.base.BaseActivity
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.wallet.addCard.AddCardActivity
import com.galnodor.util.ViewUtils
import com.parse.ParseObject

import kotlinx.android.synthetic.main.activity_wallet.*

import java.util.Currency
import java.util.Locale

/**
 * Implements ItemClickListener<String> because CardAdapter receives this activity and reports taps
 * on card rows as string items to onItemClick.
 */
class WalletActivity : BaseActivity(), WalletView, ItemClickListener<String> {

    /**
     * Assigned in onCreate before initClickListeners runs, so no listener can fire while it is
     * still uninitialised.
     */
    private lateinit var presenter: WalletPresenter
    private var alertDialog: AlertDialog? = null
    /**
     * Stays null until showCards gets a non-empty list, which is why every use goes through a safe
     * call.
     */
    private var adapter: CardAdapter? = null
    /**
     * lat and lng default to 0.0 when the intent has no extras, and that default is what the
     * presenter then receives.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    /**
     * Forwarded with every payment method tap. When true, both alert dialog buttons also close the
     * screen with a change result.
     */
    private var backToSelect = false

    private fun initClickListeners() {
        Log.d(TAG, "initClickListeners:")

        cardview_add_card.setOnClickListener {
            val intent = Intent(this, AddCardActivity::class.java)
            startActivity(intent)
        }

        cardview_coupon.setOnClickListener {
            openCouponsActivity()
        }

        // Calling super.onBackPressed skips the onBackPressed override below, so this button
        // closes the screen without presenter.onBack, unlike system back and the home item.
        imagebt_wallet_back.setOnClickListener { super.onBackPressed() }
        methodPix.setOnClickListener { presenter.selectPaymentMethod(PaymentMethod.PIX, backToSelect) }
        methodMoney.setOnClickListener { presenter.selectPaymentMethod(PaymentMethod.MONEY, backToSelect) }
        methodDebitCard.setOnClickListener { presenter.selectPaymentMethod(PaymentMethod.DEBIT_CARD, backToSelect) }
        methodCreditCard.setOnClickListener { presenter.selectPaymentMethod(PaymentMethod.CREDIT_CARD, backToSelect) }
        methodVoucher.setOnClickListener { presenter.selectPaymentMethod(PaymentMethod.VOUCHER, backToSelect) }

        // showPaymentCredits sets isChecked in code, which also fires this listener, so the
        // presenter receives setCreditsEnabled for those changes too.
        methodCredits.setOnCheckedChangeListener { button, _ ->
            presenter.setCreditsEnabled(button.isChecked)
        }
    }

    /**
     * Applies the unselected look of a white card with a black title, the reverse of
     * selectPayment.
     */
    private fun unselectPaymentMethod(cardPaymentMethod: CardView, titlePaymentMethod: TextView) {
        Log.d(TAG, "layoutPaymentMethod:")
        cardPaymentMethod.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
        titlePaymentMethod.setTextColor(Color.parseColor("#000000"))
    }

    private fun openCouponsActivity() {
        Log.d(TAG, "openCouponsActivity:")
        startActivity(Intent(this, CouponsActivity::class.java))
    }

    // Unselects every payment method card except the one for the given option
    private fun resetPaymentMethod(option: String) {
        Log.d(TAG, "resetPaymentMethod:")
        // For example, CREDIT_CARD whitens Pix, Money, Debit and Voucher and leaves the credit
        // card as painted. Each named branch also refreshes the card adapter. The else branch,
        // reached by any other string, whitens all five cards and leaves the adapter alone.
        when (option) {
            PaymentMethod.MONEY -> {
                methodPix.also { unselectPaymentMethod(it, methodPixTitle) }
                methodDebitCard.also { unselectPaymentMethod(it, methodDebitCardTitle) }
                methodCreditCard.also { unselectPaymentMethod(it, methodCreditCardTitle) }
                methodVoucher.also { unselectPaymentMethod(it, methodVoucherTitle) }
                adapter?.updateSelection()
            }
            PaymentMethod.CREDIT_CARD -> {
                methodPix.also { unselectPaymentMethod(it, methodPixTitle) }
                methodMoney.also { unselectPaymentMethod(it, methodMoneyTitle) }
                methodDebitCard.also { unselectPaymentMethod(it, methodDebitCardTitle) }
                methodVoucher.also { unselectPaymentMethod(it, methodVoucherTitle) }
                adapter?.updateSelection()
            }
            PaymentMethod.DEBIT_CARD -> {
                methodPix.also { unselectPaymentMethod(it, methodPixTitle) }
                methodMoney.also { unselectPaymentMethod(it, methodMoneyTitle) }
                methodCreditCard.also { unselectPaymentMethod(it, methodCreditCardTitle) }
                methodVoucher.also { unselectPaymentMethod(it, methodVoucherTitle) }
                adapter?.updateSelection()
            }
            PaymentMethod.VOUCHER -> {
                methodPix.also { unselectPaymentMethod(it, methodPixTitle) }
                methodMoney.also { unselectPaymentMethod(it, methodMoneyTitle) }
                methodDebitCard.also { unselectPaymentMethod(it, methodDebitCardTitle) }
                methodCreditCard.also { unselectPaymentMethod(it, methodCreditCardTitle) }
                adapter?.updateSelection()
            }
            PaymentMethod.PIX -> {
                methodMoney.also { unselectPaymentMethod(it, methodMoneyTitle) }
                methodDebitCard.also { unselectPaymentMethod(it, methodDebitCardTitle) }
                methodCreditCard.also { unselectPaymentMethod(it, methodCreditCardTitle) }
                methodVoucher.also { unselectPaymentMethod(it, methodVoucherTitle) }
                adapter?.updateSelection()
            }
            else -> {
                methodPix.also { unselectPaymentMethod(it, methodPixTitle) }
                methodMoney.also { unselectPaymentMethod(it, methodMoneyTitle) }
                methodDebitCard.also { unselectPaymentMethod(it, methodDebitCardTitle) }
                methodCreditCard.also { unselectPaymentMethod(it, methodCreditCardTitle) }
                methodVoucher.also { unselectPaymentMethod(it, methodVoucherTitle) }
            }
        }
    }

    private fun selectPayment(card: CardView, title: TextView, payment: String) {
        Log.d(TAG, "selectPayment:")
        // resetPaymentMethod skips the card matching this payment string, so the highlight painted
        // here survives the reset.
        card.setCardBackgroundColor(ContextCompat.getColor(applicationContext, R.color.primary))
        title.setTextColor(Color.parseColor("#FFFFFF"))
        resetPaymentMethod(payment)
    }

    override fun showCards(cards: List<Card>) {
        Log.d(TAG, "showCards:")
        // The payment section is revealed whether or not any cards exist.
        paymentMethod?.also { ViewUtils.show(it) }
        if (cards.isNotEmpty()) {
            cardList?.also { ViewUtils.show(it) }
            // A fresh adapter replaces the previous one on each non-empty call. An empty list only
            // hides the list and keeps the old adapter reference.
            adapter = CardAdapter(cards, this, mobAppsApplication.sessionManager)
            cardList.layoutManager = LinearLayoutManager(this)
            cardList.adapter = adapter
        } else {
            cardList?.also { ViewUtils.hide(it) }
        }
    }

    override fun onItemClick(item: String) {
        Log.d(TAG, "onItemClick:")
        // The flag is true if either backToSelect or the intent extra "payment_pendent" is true.
        // For example, a launch with only payment_pendent set still passes true.
        presenter.onItemSelected(item, backToSelect || intent.getBooleanExtra("payment_pendent", false))
    }

    override fun showActivePaymentMethod(method: String) {
        Log.d(TAG, "showActivePaymentMethod:")
        when (method) {
            PaymentMethod.PIX -> selectPayment(methodPix, methodPixTitle, PaymentMethod.PIX)
            PaymentMethod.MONEY -> selectPayment(methodMoney, methodMoneyTitle, PaymentMethod.MONEY)
            PaymentMethod.DEBIT_CARD -> selectPayment(methodDebitCard, methodDebitCardTitle, PaymentMethod.DEBIT_CARD)
            PaymentMethod.CREDIT_CARD -> selectPayment(methodCreditCard, methodCreditCardTitle, PaymentMethod.CREDIT_CARD)
            PaymentMethod.VOUCHER -> selectPayment(methodVoucher, methodVoucherTitle, PaymentMethod.VOUCHER)
            else -> resetPaymentMethod(method)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showWalletValues(debits: Double, credits: Double) {
        // Only the currency symbol comes from the pt-BR locale. String.format uses the device's
        // default locale, so 12.5 becomes the symbol followed by "12.50", or "12,50" where the
        // comma is the decimal mark.
        val currency = Currency.getInstance(Locale("pt", "BR"))
        val symbol = currency.symbol
        tv_credits_total?.apply {
            text = "$symbol${String.format("%.2f", credits)}"
        }
        tv_debits_total?.apply {
            text = "$symbol${String.format("%.2f", debits)}"
        }
    }

    override fun updatePaymentMethod(methodCurrent: String, isCardSave: Boolean) {
        // Repaints the highlight first, then makes the adapter rebind so card rows reflect the new
        // selection as well.
        showActivePaymentMethod(methodCurrent)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Each result is matched by objectId, ignoring case, against the PaymentMethod constants; a
     * match reveals that row and remembers its title. Voucher is shown only when company is not
     * blank. PAY_IN_APP triggers a reload instead. An empty list leaves the progress bar visible.
     */
    override fun showPaymentResults(results: List<ParseObject>, company: String?) {
        for (items in results) {
            layout_progress_bar?.also {
                ViewUtils.hide(it)
            }
            var image: TextView? = null
            when {
                items.objectId.equals(PaymentMethod.PIX, ignoreCase = true) -> {
                    ll_pix?.also { ViewUtils.show(it) }
                    image = methodPixTitle
                }
                items.objectId.equals(PaymentMethod.CREDIT_CARD, ignoreCase = true) -> {
                    ll_credit_card?.also { ViewUtils.show(it) }
                    image = methodCreditCardTitle
                }
                items.objectId.equals(PaymentMethod.DEBIT_CARD, ignoreCase = true) -> {
                    ll_debit_card?.also { ViewUtils.show(it) }
                    image = methodDebitCardTitle
                }
                items.objectId.equals(PaymentMethod.MONEY, ignoreCase = true) -> {
                    ll_money?.also { ViewUtils.show(it) }
                    image = methodMoneyTitle
                }
                items.objectId.equals(PaymentMethod.VOUCHER, ignoreCase = true) -> if (!company.isNullOrBlank()) {
                    ll_voucher?.also { ViewUtils.show(it) }
                    image = methodVoucherTitle
                }
                items.objectId.equals(PaymentMethod.PAY_IN_APP, ignoreCase = true) -> {
                    presenter.reload()
                }
            }
            if (image != null) {
                // The label is appended to whatever the title currently shows. For example, title
                // "Pix" with label "x" becomes "Pix - x".
                if (items["label"] != null && items["label"] != "") {
                    image.text = "${image.text} - ${items["label"]}"
                }
            }
        }
    }

    override fun showCardSaveError() {
        Log.d(TAG, "showCardSaveError:")
        adapter?.apply { notifyDataSetChanged() }
    }

    override fun finishWithChange(change: Boolean) {
        val data = Intent().apply {
            putExtra(PAYMENT_CHANGE, change)
            // The selected card is read from the Room DAO on the calling thread, and card_id is
            // added only when one exists.
            AppRoomDatabase.getInstance(this@WalletActivity).cardDao().getSelectedCard()?.let { putExtra("card_id", it.id) }
        }
        // RESULT_OK is sent even when change is false, so the caller must read the PAYMENT_CHANGE
        // extra to tell the cases apart.
        setResult(RESULT_OK, data)
        finish()
    }

    override fun showPaymentCredits(status: Boolean) {
        methodCredits.isChecked = status
    }

    override fun showError(message: Int) = showMessage(message)

    override fun hideProgress() {
        layout_progress_bar?.also { ViewUtils.hide(it) }
    }

    override fun showAlertDialog(title: Int, description: Int, appName: Int) {
        Log.d(TAG, "alertDialog:")
        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated calls never stack dialogs.
        if (alertDialog == null || (alertDialog != null && alertDialog?.isShowing == false)) {
            alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme).create().apply {
                setTitle(getString(title))
                setMessage(context.getString(description, getString(appName)))
                setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.utils_bt_ok)) { dialog, _ ->
                    dialog.dismiss()
                    if (backToSelect) {
                        finishWithChange(true)
                    }
                }
                setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.wallet_not_show_more)) { dialog, _ ->
                    dialog.dismiss()
                    // The presenter is told first, then the screen closes if backToSelect is set,
                    // just as with the positive button.
                    presenter.neverShowAgain()
                    if (backToSelect) {
                        finishWithChange(true)
                    }
                }
                // Without cancel, the user has to pick one of the two buttons, so their side
                // effects always run.
                setCancelable(false)
                show()
            }
            alertDialog?.apply { show() }
        }
    }

    override fun onBackPressed() {
        // super is not called, so the screen stays open unless the presenter ends it.
        presenter.onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate:")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        if (intent.hasExtra("lat")) {
            lat = intent.getDoubleExtra("lat", 0.0)
        }
        if (intent.hasExtra("lng")) {
            lng = intent.getDoubleExtra("lng", 0.0)
        }
        if (intent.hasExtra("backToSelect")) {
            backToSelect = intent.getBooleanExtra("backToSelect", false)
        }

        val application = application as MobAppsApplication
        presenter = WalletPresenter(this, application.sessionManager, application.appConfigCloud)
        presenter.start()
        presenter.setLocation(lat, lng)
        initClickListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home item reaches the presenter the same way as system back. The result of
                // super is still returned afterwards.
                presenter.onBack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate has already passed the intent's location to the presenter, so
        // these restored values only affect later use of the fields.
        lat = savedInstanceState.getDouble("lat")
        lng = savedInstanceState.getDouble("lng")
        backToSelect = savedInstanceState.getBoolean("backToSelect", false)
    }

    override fun onResume() {
        super.onResume()
        // Reloads only once the payment section is visible, which showCards does.
        val visible = paymentMethod?.visibility == View.VISIBLE
        if (visible) {
            presenter.reload()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putDouble("lat", lat)
        outState.putDouble("lng", lng)
        outState.putBoolean("backToSelect", backToSelect)
    }

    companion object {
        private const val TAG = "WalletActivity"
        /**
         * Result extra key holding the boolean passed to finishWithChange.
         */
        const val PAYMENT_CHANGE = "PAYMENT_CHANGE"
    }
}
