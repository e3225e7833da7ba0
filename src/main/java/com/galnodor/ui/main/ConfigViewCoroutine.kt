package com.galnodor.ui.main

import android.util.Log
import com.galnodor.core.ClientManager
import com.galnodor.util.ViewUtils

class ConfigViewCoroutine(private val mainState: MainState){
    suspend operator fun invoke() {

        try {
            val clientManager = ClientManager.ensureInstance().getInstance()
            // Without a client manager there is nothing to show, so the view is left untouched.
            clientManager ?: return

            // View calls must run on the main thread; this coroutine may be resumed elsewhere.
            ViewUtils.runOnMainThread {
                mainState.apply {
                    approved = clientManager.isApproved
                    view.showConfig(
                        config.isServiceEnabled,
                        clientManager.getCompany()?.objectId
                    )
                }
            }
        } catch (e: Exception) {
            Log.d("MainPresenter", "configView Error:" + e.message)
            e.printStackTrace()
        }

    }

}
