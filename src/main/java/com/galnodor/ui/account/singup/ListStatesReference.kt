/*
 * Wraps SignUpPresenter.listStates as a mutable property reference bound to one presenter, so the
 * property can be read and written through the kotlin.reflect API. Every get and set casts the
 * stored receiver back to SignUpPresenter and forwards to the property.
 */
package com.galnodor.ui.account.singup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound mutable reference to SignUpPresenter.listStates
internal class ListStatesReference(receiver: SignUpPresenter) :
    MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SignUpPresenter::class.java)
    }

    override val name: String
        get() = "listStates"

    override fun getSignature(): String {
        // This is the JVM getter signature: it takes no parameters and returns java.util.List.
        return "getListStates()Ljava/util/List;"
    }

    override fun get(): Any? {
        return (this.receiver as SignUpPresenter).listStates
    }

    /**
     * Any non-List value throws ClassCastException here, but the element types are not checked at
     * runtime.
     */
    override fun set(value: Any?) {
        (this.receiver as SignUpPresenter).listStates = value as List<String?>
    }
}
