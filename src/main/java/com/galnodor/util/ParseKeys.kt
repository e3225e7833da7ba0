/*
 * Every value is a compile-time const, so it is inlined where used, and a changed value reaches
 * callers only after they are rebuilt. Server names must match the Parse schema exactly, case
 * included. Several names are aliases of one string, so changing a value changes every alias with
 * it.
 */
package com.galnodor.util

/**
 * Names of the Parse classes and fields the app reads and writes, of its local settings, and of
 * the intent actions, extras and saved-state keys it passes around.
 */
object ParseKeys {
    // Parse classes
    const val CLIENT_CLASS = "Cliente"
    /**
     * Const.RIDE_CLASS and Const.CLIENT_CLASS are defined from these and follow any change.
     * SetDefaultCard fetches a CLIENT_CLASS row by the stored passenger id.
     */
    const val RIDE_CLASS = "Corrida"
    const val CONFIG_CLASS = "Central"
    const val CITY_CLASS = "Cidade"
    const val SERVICE_CLASS = "Servico"
    const val PAYMENT_METHOD_CLASS = "MetodosPagamento"
    const val PROMOTION_CLASS = "Promocao"
    /**
     * This class name differs from DRIVER_FIELD only in case.
     */
    const val DRIVER = "Taxista"

    // Corrida fields
    const val CLIENT_FIELD = "cliente"
    const val DRIVER_FIELD = "taxista"
    /**
     * DRIVER_KEY and STATUS_KEY are second names for the field strings above them.
     */
    const val DRIVER_KEY = DRIVER_FIELD
    const val STATUS_FIELD = "status"
    const val STATUS_KEY = STATUS_FIELD
    const val SERVICE_FIELD = "servico"
    /**
     * PLACE_TYPE_KEY and CATEGORY_KEY are both the SERVICE_FIELD string.
     */
    const val PLACE_TYPE_KEY = SERVICE_FIELD
    const val CATEGORY_KEY = SERVICE_FIELD
    const val PAYMENT_METHOD_FIELD = "metodo_pagamento"
    const val PAYMENT_METHOD_KEY = PAYMENT_METHOD_FIELD
    const val PAYMENT_PENDING_KEY = "pagamento_pendente"
    const val PROMOTION_FIELD = "promocao"
    /**
     * CONFIG_FIELD and CENTRAL below are the same string, listed in two groups.
     */
    const val CONFIG_FIELD = "central"
    const val RACE_ID = "codigo"
    const val ORIGIN_NAME = "origem"
    const val ORIGIN_ADDRESS = "origem_endereco"
    const val ORIGIN_NUMBER = "origem_numero"
    const val ORIGIN_NEIGHBORHOOD = "origem_bairro"
    const val ORIGIN_STATE = "origem_estado"
    /**
     * This field name is camelCase, unlike its neighbours, and must be written as it stands.
     */
    const val ORIGIN_GEO_POINT = "origemGeoPoint"
    const val COMPLEMENT = "complemento"
    const val DESTINATION_NAME = "final_destino_texto"
    const val DESTINATION_ADDRESS = "destino_endereco"
    const val COORDINATES_FIELD = "destino_coordenadas"
    const val DISTANCE = "distancia"
    const val ESTIMATED_DISTANCE = "distancia_estimada"
    const val ESTIMATED_PRICE = "preco_estimado"
    const val WHAT_TO_GET = "o_que_buscar"
    const val WHAT_TO_LEAVE = "o_que_deixar"

    // Cliente and Taxista fields, and sign-up parameters
    const val CITY = "cidade"
    const val CPF = "cpf"
    const val CPF_FIELD = CPF
    const val EMAIL = "email"
    const val NAME = "nome"
    const val PHONE = "telefone"
    const val CENTRAL = "central"
    const val CARDS_FIELD = "cards"
    /**
     * SetDefaultCard reads this field as a JSON array of card objects carrying "id" and
     * "isDefault".
     */
    const val CLIENT_CARDS = CARDS_FIELD
    const val PHOTO_FILE = "foto_thumbnail"
    const val NOTIFICATIONS = "notificacoes"
    const val PROMO = "promo"

    // Central (config) fields; CITY_PARAMS holds the per-city flags below, in Central and Cidade
    const val CONFIG_PIN = "centralConfig"
    const val CONTACT_PHONE = "contactPhone"
    const val OFFLINE_MODE = "offlineMode"
    const val DRIVER_RATING_ENABLED = "driverRatingEnabled"
    const val RIDE_HISTORY_ENABLED = "rideHistoryEnabled"
    const val SERVICE_ENABLED = "serviceEnabled"
    const val TERMS_ACCEPTED = "termsAccepted"
    const val SURGE_ENABLED = "surgeEnabled"
    const val SERVICE_TYPES = "serviceTypes"
    /**
     * AppUtils.toMarkerCategory compares against this ignoring case. Any other type gets the car
     * wording.
     */
    const val SERVICE_TYPE_DELIVERY = "DELIVERY"
    const val CITY_PARAMS = "configsClient"
    const val PROMO_ENABLED = "promoEnabled"
    const val SHOW_SUPPORT = "showSupport"
    const val SHOW_TUTORIAL = "showTutorial"
    const val NOTIFICATIONS_ENABLED = "notificationsEnabled"
    const val TRACKING_ENABLED = "trackingEnabled"
    const val SUPPORT_CHAT_ENABLED = "supportChatEnabled"
    const val TIPS_ENABLED = "tipsEnabled"
    const val REQUIRE_VERIFICATION = "requireVerification"
    const val WAITING_ENABLED = "waitingEnabled"
    const val CHAT_ENABLED = "chatEnabled"
    const val BLACK_LIST_ENABLED = "blackListEnabled"
    const val REQUIRE_LOGIN = "requireLogin"
    const val ALLOW_CANCEL = "allowCancel"
    const val REQUIRE_SIGNUP = "requireSignup"
    const val CONTACT_NAME = "contactName"

    // Local settings (SnappyStore entries and SharedPreferences keys)
    const val FREQUENT_ADDRESSES = "frequentAddresses"
    /**
     * These name local entries, not server fields.
     */
    const val FREQUENT_DESTINATIONS = "frequentDestinations"
    const val CURRENT_RIDE_ID = "currentRideId"
    const val DRIVER_ID = "driverId"
    const val RIDE_CANCELLED = "rideCancelled"
    const val COUPON_CODE = "couponCode"
    /**
     * RIDE_ID is "rideId", while RIDE_ID_KEY below is "bundleRideId". The two are different keys
     * despite their names.
     */
    const val RIDE_ID = "rideId"
    const val PICKUP_TIME = "pickupTime"
    const val PAYMENT_CONFIRMED = "paymentConfirmed"
    const val RIDE_STARTED = "rideStarted"
    const val DRIVER_ONLINE = "driverOnline"
    const val REQUEST_ID = "requestId"
    const val STORED_RIDE_ID = "storedRideId"
    /**
     * RACE_SETTING_KEY is the STORED_RIDE_ID string under a second name.
     */
    const val RACE_SETTING_KEY = STORED_RIDE_ID
    const val CITY_NAME = "cityName"
    const val SESSION_TOKEN = "sessionToken"
    const val DRIVER_PHONE = "driverPhone"
    const val PASSENGER_ID = "passengerId"

    // Push topics, after the package name
    const val TOPIC_LOGGED_IN = "_loggedIn"
    /**
     * For example, a package "p" gives the topic "p_loggedIn".
     */
    const val TOPIC_LOGGED_OUT = "_loggedOut"
    const val TOPIC_CITY = "_city"

    // Local broadcast actions
    private const val ACTION = "com.mobapps.client.like.action."
    /**
     * Each action is the private prefix followed by its suffix, so receivers must match the full
     * string.
     */
    const val ACTION_LAST_RACE_LOADED = ACTION + "LAST_RACE_LOADED"
    const val ACTION_SESSION_UPDATED = ACTION + "SESSION_UPDATED"
    const val ACTION_RACE_ACCEPTED = ACTION + "RACE_ACCEPTED"
    const val ACTION_MEETING_REQUEST = ACTION + "MEETING_REQUEST"
    const val ACTION_RACE_CANCELED = ACTION + "RACE_CANCELED"
    /**
     * The RACE and RIDE variants are distinct strings, so a receiver of ACTION_RACE_CANCELED never
     * gets ACTION_RIDE_CANCELED_BY_DRIVER.
     */
    const val ACTION_RIDE_CANCELED_BY_DRIVER = ACTION + "RIDE_CANCELED_BY_DRIVER"
    const val ACTION_RACE_FINISHED = ACTION + "RACE_FINISHED"
    /**
     * The same holds here: RACE_FINISHED and RIDE_FINISHED are separate broadcasts.
     */
    const val ACTION_RIDE_FINISHED = ACTION + "RIDE_FINISHED"
    const val ACTION_DRIVER_ARRIVED = ACTION + "DRIVER_ARRIVED"
    const val ACTION_DRIVER_ON_SITE = ACTION + "DRIVER_ON_SITE"
    const val ACTION_PASSENGER_BOARDED = ACTION + "PASSENGER_BOARDED"
    /**
     * BOARDED and EMBARKED are also two separate actions.
     */
    const val ACTION_PASSENGER_EMBARKED = ACTION + "PASSENGER_EMBARKED"

    // Intent extras
    const val EXTRA_RACE_ID = "extraRaceId"
    const val EXTRA_RESTORE_RACE = "extraRestoreRace"
    const val EXTRA_RESUME_REQUEST = "extraResumeRequest"
    const val EXTRA_RESUME_RIDE = "extraResumeRide"
    const val EXTRA_FROM_NOTIFICATION = "extraFromNotification"
    const val EXTRA_OPEN_RIDE = "extraOpenRide"
    const val EXTRA_RIDE_CANCELED = "extraRideCanceled"

    // Saved instance state
    const val BUNDLE_RACE_ID = "bundleRaceId"
    /**
     * Bundle keys share the "bundle" prefix, so they do not clash with the extras above.
     */
    const val BUNDLE_HAS_RACE = "bundleHasRace"
    const val BUNDLE_FINISH_ON_DONE = "bundleFinishOnDone"
    const val BUNDLE_PROMOTION_ID = "bundlePromotionId"
    const val BUNDLE_USING_PROMOTION = "bundleUsingPromotion"
    const val BUNDLE_COUPON_TEXT = "bundleCouponText"
    const val RIDE_ID_KEY = "bundleRideId"
    const val TIME = "bundleTime"

    // Ride request start: the trip's ends (ui.riderequest.PlaceInfo)
    const val EXTRA_ORIGIN = "extraOrigin"
    const val EXTRA_DESTINATION = "extraDestination"
}
