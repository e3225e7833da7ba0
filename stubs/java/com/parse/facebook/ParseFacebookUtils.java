// Stand-in for com.parse.facebook.ParseFacebookUtils (Facebook sign-in for Parse): Facebook's
// sign-in service cannot be reached here, so every sign-in answers that it is unavailable.
package com.parse.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.parse.LogInCallback;
import com.parse.ParseException;

import java.util.Collection;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
    }

    public static void logInWithReadPermissionsInBackground(Fragment fragment, Collection<String> permissions,
                                                            LogInCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.done(null,
                new ParseException(ParseException.OTHER_CAUSE, "Facebook sign-in is unavailable")));
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
