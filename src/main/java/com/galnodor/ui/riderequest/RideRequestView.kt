package com.galnodor.ui.riderequest

import com.galnodor.services.geocode.model.NominatimPlace

/** The ride request screen as its presenter sees it. */
interface RideRequestView {
    /** The place found for the coordinates asked, or null when none was found. */
    fun showAddress(address: NominatimPlace?)
}
