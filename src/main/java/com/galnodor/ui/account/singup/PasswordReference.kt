/*
 * Wraps SignUpPresenter.password as a mutable property reference bound to one presenter, so the
 * property can be read and written through the kotlin.reflect API. Both get and set cast the
 * stored receiver back to SignUpPresenter, then forward to the property.
 */
package com.galnodor.ui.account.singup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound mutable reference to SignUpPresenter.password
internal class PasswordReference(receiver: SignUpPresenter) : MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SignUpPresenter::class.java)
    }

    override val name: String
        get() = "password"

    override fun getSignature(): String {
        return "getPassword()Ljava/lang/String;"
    }

    override fun get(): Any? {
        return (this.receiver as SignUpPresenter).password
    }

    /**
     * Null passes the String? cast, while any other non-String value throws ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as SignUpPresenter).password = value as String?
    }
}
