/*
 * Delivery wording: this uses entry 1 of each "_multi" array, or entry 0 when an array holds only
 * one text.
 */
package com.galnodor.config.payment;

import android.content.Context;

/** Wording for a package delivery. */
public class DefaultMode extends MarkerCategory {

    public DefaultMode(Context context) {
        super(context);
    }

    @Override
    protected int index() {
        return 1;
    }
}
