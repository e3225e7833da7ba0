/*
 * Wraps a MainState's cityId in a bound MutablePropertyReference0. get and set call
 * MainState.readCityId and writeCityId with the receiver passed at construction. getOwner, name
 * and getSignature supply the reflective metadata.
 */
package com.galnodor.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound mutable reference to the cityId property of a [MainState]. */
internal class CityIdPropertyRef3(mainState: MainState) : MutablePropertyReference0(mainState) {
    override fun get(): Any? {
        return MainState.readCityId(receiver as MainState)
    }


    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainState::class.java)
    }

    override val name: String
        get() = "cityId"

    override fun set(value: Any?) {
       // A value of another type fails this cast with ClassCastException before writeCityId runs.
       return MainState.writeCityId((receiver as MainState), value as String?)
    }

    override fun getSignature(): String {
        return "getCityId()Ljava/lang/String;"
    }
}
