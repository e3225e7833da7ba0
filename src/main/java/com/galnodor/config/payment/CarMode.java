/*
 * Passenger-ride wording: this uses entry 0, the first text, of each "_multi" array.
 */
package com.galnodor.config.payment;

import android.content.Context;

/** Wording for a passenger ride. */
public class CarMode extends MarkerCategory {

    public CarMode(Context context) {
        super(context);
    }

    @Override
    protected int index() {
        return 0;
    }
}
