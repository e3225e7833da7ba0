/*
 * Gives read and write access to a QrCodeRideActivity's camera through a bound mutable property
 * reference, reporting camera as its name.
 */
package com.galnodor.ui.qrcoderide

import io.fotoapparat.Fotoapparat
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class QrCodeCameraReference(activity: QrCodeRideActivity) : MutablePropertyReference0(activity) {
    override val name: String get() {
        return "camera"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(QrCodeRideActivity::class.java)
    }

    override fun getSignature(): String {
        return "getCamera()Lio/fotoapparat/Fotoapparat;"
    }

    override fun get(): Any? {
        return (this.receiver as QrCodeRideActivity).camera
    }

    /**
     * A null or wrongly typed value throws at the cast, leaving the activity's camera unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as QrCodeRideActivity).camera = (value as Fotoapparat)
    }
}
