package com.galnodor.ui.riderequest

import android.util.Log
import com.galnodor.core.AddressService
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.ViewUtils.runOnMainThread
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/*
*  Presenter de peticion de direccion en base a coordenadas
* */

class RideRequestPresenter(val view: RideRequestView):BasePresenter() {


    companion object {
        const val TAG = "RideRequestPresenter"
    }
    fun requestAddressByLocation(lat:Double?, lng:Double?, token:String){
        Log.d(TAG, "requestAddressByLocation:")
        launch {
            // If either coordinate is null, nothing is fetched and the view is never called, so
            // the caller gets neither an address nor an error.
            if (lat != null && lng != null) {
                val address = AddressService.fetchAddress(lat,lng,token)
                runOnMainThread {
                    view.showAddress(address)
                }
            }
        }
    }

    /** Drops the lookups still running: their answers are no longer wanted. */
    fun stop() = coroutineContext.cancelChildren()

}
