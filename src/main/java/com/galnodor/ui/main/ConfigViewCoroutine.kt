/*
 * Reads the client's approval flag and company, then on the main thread writes them into the
 * shared main state and view. Any exception is logged and swallowed.
 */
package com.galnodor.ui.main

import android.util.Log
import com.galnodor.core.ClientManager
import com.galnodor.util.ViewUtils

class ConfigViewCoroutine(private val mainState: MainState){
    suspend operator fun invoke() {

        try {
            val client = ClientManager.ensureInstance().getInstance()
            // Without a client there is nothing to show, so the view is left untouched.
            client ?: return

            // The state and the view are touched only inside this main-thread block, so approved
            // and the shown config are updated together.
            ViewUtils.runOnMainThread {
                mainState.apply {
                    approved = client.isApproved
                    view.showConfig(
                        config.isServiceEnabled,
                        client.getCompany()?.objectId
                    )
                }
            }
        } catch (e: Exception) {
            Log.d("MainPresenter", "configView Error:" + e.message)
            e.printStackTrace()
        }

    }

}
