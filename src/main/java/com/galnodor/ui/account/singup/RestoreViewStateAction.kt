/*
 * A callable that refills the sign-up view's profile with the client's birth date and the state
 * and city names read from shared references.
 */
package com.galnodor.ui.account.singup

import com.galnodor.client.Client
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal class RestoreViewStateAction(
    private val client: Client,
    private val cityName: Ref.ObjectRef<String?>,
    private val stateName: Ref.ObjectRef<String?>,
    private val presenter: SignUpPresenter,
    private val continuation: Continuation<*>
) : () -> Unit {

    override fun invoke() {
        presenter.view.fillProfile(client.getBirthDate(), stateName.element, cityName.element)
    }
}
