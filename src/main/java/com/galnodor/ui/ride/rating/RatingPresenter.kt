/*
 * Loads a finished ride's payment and driver data, then saves the passenger's rating of that ride
 * to the Parse backend and can blacklist or favorite the driver. requestRideData must run first,
 * because it sets ride, which saveRating fetches again to find or create the rating object. Both
 * methods do their Parse work inside launch and post every view update through
 * ViewUtils.runOnMainThread. The session prefs are shared state: saveRating clears the coupon
 * state and the current ride service, and requestRideData reads isCurrentRidePayment and may clear
 * isRideInProgress.
 */
package com.galnodor.ui.ride.rating

import com.mobapps.client.like.R
import com.galnodor.client.Client
import com.galnodor.client.Driver
import com.galnodor.client.PaymentMethod
import com.galnodor.client.Ride
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.Analytics
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.Const
import com.galnodor.util.ViewUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.launch

class RatingPresenter(private val view: RatingView, private val sessionManager: PassengerPrefs) :
    BasePresenter() {
    /**
     * Set only in saveRating, either to the ride's existing "avaliacao" object or to a newly
     * created one.
     */
    private lateinit var ratingObj: ParseObject
    /**
     * Set by requestRideData, either to the fetched ride or, when the query returns null, to a
     * pointer holding only the id, which saveRating can still fetch.
     */
    internal lateinit var ride: Ride


    /**
     * Asks the user for a review once, when the driver got a good rating.
     */
    private fun promptReview(ratingDriver: Float) {
        // isReviewAsked is set before showing the prompt, so the prompt appears at most once.
        if (!sessionManager.isReviewAsked && (ratingDriver >= 3)) {
            sessionManager.isReviewAsked = true
            view.showPromptReview()
        } else {
            view.finishRating()
        }
    }

    /**
     * A ParseException is shown as a message and not rethrown, so saveRating still goes on to
     * unpin the ride and prompt for a review.
     */
    private suspend fun addDriverToBlackList(client: Client, driver: ParseObject) {
        try {
            client.addToBlackList(driver)
            client.save()
            Analytics.logEvent("driver_blacklisted")
        } catch (e: ParseException) {
            e.printStackTrace()
            ViewUtils.runOnMainThread { view.showMessage(R.string.activity_avaliar_blacklist_save_error) }
        }
    }

    /**
     * Errors are handled the same way as in addDriverToBlackList, but with the favorite error
     * message.
     */
    private suspend fun addDriverToFavoriteList(client: Client, driver: ParseObject) {
        try {
            client.addFavoriteDriver(driver)
            client.save()
            Analytics.logEvent("driver_favorite")

        } catch (e: ParseException) {
            e.printStackTrace()
            ViewUtils.runOnMainThread { view.showMessage(R.string.activity_rating_favorite_save_error) }
        }
    }

    fun requestRideData(idRide: String) {
        launch {
            try {
                val query: ParseQuery<Ride> = ParseQuery.getQuery(Ride::class.java)
                // Only three keys are selected, so the returned ride holds no other fields until
                // it is fetched again.
                query.selectKeys(
                    listOf(
                        "total",
                        "metodo_pagamento",
                        "taxista"
                    )
                )
                query.include("taxista")
                val temp = query.get(idRide)

                if (temp == null) {
                    ride =
                        ParseObject.createWithoutData(
                            Const.RIDE_CLASS,
                            idRide
                        ) as Ride
                    ViewUtils.runOnMainThread { view.showRideError() }
                    return@launch
                }

                ride = temp

                val paymentObject: ParseObject? = ride.getParseObject("metodo_pagamento")
                // pixPayment is true only when the payment object's id equals PaymentMethod.PIX.
                val pixPayment =
                    paymentObject?.objectId == PaymentMethod.PIX


                // A PIX ride not yet marked as the current ride payment may show the payment
                // screen; any other ride is marked as no longer in progress. showDriver runs
                // afterwards in both cases.
                if (pixPayment && !sessionManager.isCurrentRidePayment) {
                    val driver = ride.driver

                    driver?.let {
                        val driverObj = Driver.fromId(it.objectId)

                        // A driver without a pixKey gets no payment screen, and the driver is
                        // still shown.
                        driverObj?.pixKey?.let { payment ->
                            ViewUtils.runOnMainThread {
                                view.showPayment(
                                    ride.getDouble("total").toString(),
                                    payment
                                )
                            }
                        }
                    }
                } else {
                    sessionManager.isRideInProgress = false
                }

                ViewUtils.runOnMainThread { view.showDriver(ride) }
            } catch (e: ParseException) {
                e.printStackTrace()
                ViewUtils.runOnMainThread {
                    view.hideLoading()
                }
            }

        }
    }

    fun saveRating(
        ratingDriver: Float,
        comments: String,
        ratingMotorcycle: Float,
        ratingHelmet: Float,
        blackList: Boolean,
        favoriteList: Boolean
    ) {
        // This runs before the coroutine starts, so the coupon state is cleared even if the save
        // fails.
        sessionManager.clearCouponState()

        launch {
            try {
                // This runs before any check, so a failed or empty save still drops the current
                // ride service.
                sessionManager.currentRideService = null

                // ride is set only by requestRideData; saving before it has loaded ends the rating
                // as a failed save does.
                if (!this@RatingPresenter::ride.isInitialized) {
                    throw Exception("ride not Initialized")
                }

                // requestRideData loaded only "total", "metodo_pagamento" and "taxista", so the
                // ride is fetched again here to read "avaliacao".
                this@RatingPresenter.ride.fetch<Ride>()

                this@RatingPresenter.ratingObj =
                    this@RatingPresenter.ride.getParseObject("avaliacao")
                        ?: ParseObject.create(Const.AVALIACAO_CORRIDA_CLASS)


                var hasChange = false

                if (comments.isNotBlank()) {
                    this@RatingPresenter.ratingObj.put(Const.COMMENT, comments)
                    hasChange = true
                }

                // The driver rating takes priority. Motorcycle and helmet ratings are stored only
                // when ratingDriver is 0 or less, and the helmet rating only with a positive
                // motorcycle rating. Example: driver 4 and motorcycle 5 store only driver 4.
                if (ratingDriver > 0) {
                    this@RatingPresenter.ratingObj.put(Const.RATING_DRIVER, ratingDriver)
                    hasChange = true

                } else if (ratingMotorcycle > 0) {
                    this@RatingPresenter.ratingObj.put(Const.RATING_MOTORCYCLE, ratingMotorcycle)
                    if (ratingHelmet > 0) {
                        this@RatingPresenter.ratingObj.put(Const.RATING_HELMET, ratingHelmet)
                    }
                    hasChange = true
                }

                // rideId is put on every path but is saved only when hasChange is true.
                this@RatingPresenter.ratingObj.put("rideId", this@RatingPresenter.ride.objectId)
                if (hasChange) {
                    this@RatingPresenter.ratingObj.save()
                    this@RatingPresenter.ride.put("avaliacao", this@RatingPresenter.ratingObj)
                    this@RatingPresenter.ride.save()

                    // The rating counts as positive if any of the three values is at least 3, even
                    // one that was not stored. For example, driver 2 with helmet 4 logs
                    // rate_positive.
                    if (ratingDriver >= 3 || ratingMotorcycle >= 3 || ratingHelmet >= 3) {
                        Analytics.logEvent("rate_positive")
                    } else {
                        Analytics.logEvent("rate_negative")
                    }

                    // With no list action, the ride is unpinned and promptReview decides between
                    // showing the review prompt and finishing.
                    if (!blackList && !favoriteList) {
                        this@RatingPresenter.ride.unpinInBackground()
                        ViewUtils.runOnMainThread { promptReview(ratingDriver) }
                        return@launch
                    }
                } else {
                    // With nothing to save, the rating object is left unsaved and the screen
                    // closes without a review prompt.
                    this@RatingPresenter.ride.unpinInBackground()
                    ViewUtils.runOnMainThread { view.finishRating() }
                    return@launch
                }

                val query =
                    ParseQuery.getQuery<Client>(Const.CLIENT_CLASS)
                // The client is queried by the stored passenger id, and Client.fromId is the
                // fallback when the query returns null. A query that throws goes to the catch
                // below and finishes the rating.
                val client =
                    query[this@RatingPresenter.sessionManager.passengerId] ?: Client.fromId(
                        this@RatingPresenter.sessionManager.passengerId
                    )

                val driver = this@RatingPresenter.ride.getParseObject("taxista")
                driver?.let {
                    // The blacklist wins when both flags are set. If the ride has no driver,
                    // nothing is added and the ride stays pinned.
                    if (blackList) {
                        addDriverToBlackList(client, driver)
                    } else if (favoriteList) {
                        addDriverToFavoriteList(client, driver)
                    }
                    this@RatingPresenter.ride.unpinInBackground()
                }

                ViewUtils.runOnMainThread { promptReview(ratingDriver) }
            } catch (e: Exception) {
                e.printStackTrace()
                ViewUtils.runOnMainThread { view.finishRating() }
            }
        }

    }


}
