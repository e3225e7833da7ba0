/*
 * Extension properties for the wallet screen's views, callable on any Activity. Each read repeats
 * the findViewById lookup, and !! throws when the current layout lacks the id.
 */
package kotlinx.android.synthetic.main.activity_wallet

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R

/**
 * Calling any of these from an activity whose layout has no such id throws NullPointerException. A
 * view of another type throws ClassCastException.
 */
val Activity.cardview_add_card: View get() = findViewById<View>(R.id.cardview_add_card)!!
val Activity.cardview_coupon: View get() = findViewById<View>(R.id.cardview_coupon)!!
val Activity.imagebt_wallet_back: ImageButton get() = findViewById<ImageButton>(R.id.imagebt_wallet_back)!!
/**
 * Each method card pairs with a title TextView below under the same name plus "Title".
 */
val Activity.methodPix: CardView get() = findViewById<CardView>(R.id.methodPix)!!
val Activity.methodMoney: CardView get() = findViewById<CardView>(R.id.methodMoney)!!
val Activity.methodDebitCard: CardView get() = findViewById<CardView>(R.id.methodDebitCard)!!
val Activity.methodCreditCard: CardView get() = findViewById<CardView>(R.id.methodCreditCard)!!
val Activity.methodVoucher: CardView get() = findViewById<CardView>(R.id.methodVoucher)!!
val Activity.methodPixTitle: TextView get() = findViewById<TextView>(R.id.methodPixTitle)!!
val Activity.methodMoneyTitle: TextView get() = findViewById<TextView>(R.id.methodMoneyTitle)!!
val Activity.methodDebitCardTitle: TextView get() = findViewById<TextView>(R.id.methodDebitCardTitle)!!
val Activity.methodCreditCardTitle: TextView get() = findViewById<TextView>(R.id.methodCreditCardTitle)!!
val Activity.methodVoucherTitle: TextView get() = findViewById<TextView>(R.id.methodVoucherTitle)!!
/**
 * Credits is a CompoundButton, so its checked state can back WalletPresenter.setCreditsEnabled.
 */
val Activity.methodCredits: CompoundButton get() = findViewById<CompoundButton>(R.id.methodCredits)!!
val Activity.paymentMethod: View get() = findViewById<View>(R.id.paymentMethod)!!
/**
 * The card list is re-fetched on every access, so hold it in a local when touching it repeatedly.
 */
val Activity.cardList: RecyclerView get() = findViewById<RecyclerView>(R.id.cardList)!!
val Activity.tv_credits_total: TextView get() = findViewById<TextView>(R.id.tv_credits_total)!!
val Activity.tv_debits_total: TextView get() = findViewById<TextView>(R.id.tv_debits_total)!!
/**
 * The progress layout is the view that hideProgress affects.
 */
val Activity.layout_progress_bar: View get() = findViewById<View>(R.id.layout_progress_bar)!!
/**
 * These five views share the method names of the cards above: pix, credit card, debit card, money
 * and voucher.
 */
val Activity.ll_pix: View get() = findViewById<View>(R.id.ll_pix)!!
val Activity.ll_credit_card: View get() = findViewById<View>(R.id.ll_credit_card)!!
val Activity.ll_debit_card: View get() = findViewById<View>(R.id.ll_debit_card)!!
val Activity.ll_money: View get() = findViewById<View>(R.id.ll_money)!!
val Activity.ll_voucher: View get() = findViewById<View>(R.id.ll_voucher)!!
