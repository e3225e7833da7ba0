/*
 * Binds a RatingPresenter as a mutable property reference to its ride, reading and assigning the
 * presenter's Ride through get and set.
 */
package com.galnodor.ui.ride.rating

import com.galnodor.client.Ride
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RideProperty(presenter: RatingPresenter) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "ride"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(RatingPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getRide()Lcom/galnodor/client/Ride;"
    }

    override fun get(): Any? {
        return (this.receiver as RatingPresenter).ride
    }

    /**
     * Null or a non-Ride value fails at the cast, so ride is left unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as RatingPresenter).ride = value as Ride
    }
}
