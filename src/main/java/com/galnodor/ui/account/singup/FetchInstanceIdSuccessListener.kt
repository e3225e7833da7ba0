package com.galnodor.ui.account.singup

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.galnodor.core.ClientManager

class FetchInstanceIdSuccessListener(private val presenter: SignUpPresenter) :
    OnSuccessListener<InstanceIdResult> {
    /**
     * The token is stored before the client is fetched; when getInstance returns null, device info
     * is skipped but the version marker is still set.
     */
    override fun onSuccess(instanceIdResult: InstanceIdResult) {
        val deviceToken = instanceIdResult.token
        ClientManager.updateDeviceToken(deviceToken)
        val client = ClientManager.getInstance()
        client?.updateDeviceInfo()
        presenter.prefs.version = "3.11.0"
    }
}
