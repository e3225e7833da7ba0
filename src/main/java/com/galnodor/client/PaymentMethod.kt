package com.galnodor.client

import android.util.Log
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentMethod {
    companion object {
        const val TAG = "PaymentMethod"
        private const val PARSE_CLASS_NAME = "MetodosPagamento"
        /**
         * These values are compared with `objectId`, so each must equal the id of a row in
         * MetodosPagamento.
         */
        const val PIX = "f42a780b3c"
        const val MONEY = "KKmNHsKvow"
        const val DEBIT_CARD = "QPwr0Un2Qr"
        const val CREDIT_CARD = "Au76Z7CsIT"
        const val PAY_IN_APP = "VD5cfPDBvE"
        const val VOUCHER = "qJ6dyVVMcC"

        // Cache dos métodos de pagamento consultados no Parse
        private lateinit var paymentMethods: List<ParseObject>

        /**
         * Verifica se o método de pagamento ativo está na lista de pagamentos.
         * Caso não esteja:
         *  - Se company estiver vazio, usa o primeiro método que não seja voucher
         *  - Caso contrário, usa o primeiro método da lista
         */
        fun checkPaymentIsAvailable(
            methodActive: String,
            payments: List<ParseObject>,
            company: String?
        ): String {
            Log.d(TAG, "checkPaymentIsAvailable:")
            var method: String = MONEY
            // With no methods available, the result is always MONEY, whatever is active.
            if (payments.isEmpty()) {
                return method
            }
            method = methodActive
            var hasPay = payments.find { it.objectId == methodActive }
            if (hasPay == null) {
                method = if (company == null || company.isBlank()) {
                    // If every method is VOUCHER, the first one is still used. For example, with
                    // [VOUCHER, PIX], a blank company and CREDIT_CARD active, the result is PIX;
                    // with a company set, it is VOUCHER.
                    payments.find { it.objectId != VOUCHER }?.objectId ?: payments[0].objectId
                } else {
                    payments[0].objectId
                }
            }
            return method
        }

        /**
         * Verifica, no Parse, todos os metodos de pagamento ativos.
         * A variável global (static) é modificada para otimizar
         * consultas ao parse.
         */
        suspend fun getAllActivePayments(): List<ParseObject> = withContext(Dispatchers.IO) {
            Log.d(TAG, "getAllActivePayments:")
            // Verifica se a lista de forma de pagamentos já está populada
            if (!::paymentMethods.isInitialized || paymentMethods.isEmpty()) {
                Log.d(TAG, "[getAllActivePayments] Request in progress")
                paymentMethods = ParseQuery.getQuery<ParseObject>(PARSE_CLASS_NAME).apply {
                    whereEqualTo("status", true)
                }.find()
            }
            return@withContext paymentMethods
        }

        fun getMethodNameRes(id: String): Int {
            Log.d(TAG, "getNameMethod:")
            return when (id) {
                DEBIT_CARD -> R.string.method_payment_debit
                MONEY -> R.string.method_payment_money
                CREDIT_CARD -> R.string.method_payment_credit
                VOUCHER -> R.string.method_payment_voucher
                PAY_IN_APP -> R.string.method_payment_pay_in_app
                PIX -> R.string.method_payment_pix
                else -> R.string.method_payment_unknown
            }
        }

        /**
         * Busca no Parse os métodos de pagamentos cujos IDs foram passados,
         * caso a lista em cache ainda não esteja populada; senão filtra o cache.
         * O resultado parcial não é guardado no cache dos métodos ativos.
         * @param list Uma lista de IDs de métodos de pagamento a serem buscados.
         * @return Uma lista de objetos `ParseObject` com os métodos de pagamento.
         */
        suspend fun getPaymentMethodsByIds(list: List<String?>?): List<ParseObject> = withContext(
            Dispatchers.IO
        ) {
            Log.d(TAG, "getPaymentMethodsByIds:")
            // Verifica se a lista de forma de pagamentos já está populada
            if (!::paymentMethods.isInitialized || paymentMethods.isEmpty()) {
                Log.d(TAG, "[getPaymentMethodsByIds] Request in progress")
                return@withContext ParseQuery.getQuery<ParseObject>(PARSE_CLASS_NAME).apply {
                    whereContainedIn("objectId", list)
                }.find()
            }
            return@withContext paymentMethods.filter { list.orEmpty().contains(it.objectId) }
        }
    }
}
