package com.galnodor.config.payment;

import android.content.Context;

import androidx.annotation.ArrayRes;

import com.mobapps.client.like.R;

/**
 * The wording of a kind of service. Each "..._multi" string array holds one text per kind
 * (passenger ride first, then package delivery); a category picks its own entry.
 */
public abstract class MarkerCategory {

    protected final Context context;

    protected MarkerCategory(Context context) {
        this.context = context;
    }

    /** This category's position in the "..._multi" arrays. */
    protected abstract int index();

    public String getLocalizedText(@ArrayRes int arrayRes) {
        String[] texts = context.getResources().getStringArray(arrayRes);
        return texts[Math.min(index(), texts.length - 1)];
    }

    public int getNotificationIcon() {
        return R.drawable.ic_notification;
    }
}
