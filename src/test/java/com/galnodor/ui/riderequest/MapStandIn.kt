package com.galnodor.ui.riderequest

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.internal.maps.zze
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Stand-in of the Google Play services map, which is absent here: a GoogleMap over a delegate that
 * answers every call with an empty value (interfaces with another such delegate), so the code that
 * draws on the map runs.
 */
fun standInMap(): GoogleMap {
    val handler = object : InvocationHandler {
        override fun invoke(proxy: Any, method: java.lang.reflect.Method, args: Array<out Any?>?): Any? {
            val type = method.returnType
            return when {
                type.isInterface -> Proxy.newProxyInstance(type.classLoader, arrayOf(type), this)
                type == java.lang.Boolean.TYPE -> false
                type == Integer.TYPE -> 0
                type == java.lang.Float.TYPE -> 0f
                type == java.lang.Double.TYPE -> 0.0
                type == LatLng::class.java -> LatLng(-19.92, -43.94)
                else -> null
            }
        }
    }
    fun <T> delegate(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler))
    CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate::class.java))
    BitmapDescriptorFactory.zza(delegate(zze::class.java))
    return GoogleMap(delegate(IGoogleMapDelegate::class.java))
}
