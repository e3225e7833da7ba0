/*
 * Shows the splash screen while SplashPresenter checks the session, then opens the next screen at
 * most once. onCreate builds the presenter, registers a local broadcast receiver and starts the
 * presenter. The presenter calls back through the SplashView methods to set up Facebook and
 * Flurry, show errors or deliver the fetched user. When a user exists, the application fetches the
 * last race and the screen waits for its broadcast; with no user it moves on at once.
 * startNextScreen uses the navigated, userLoaded and refreshReceived flags to decide when to
 * leave, and reads settings to choose where to go.
 */
package com.galnodor.ui.splash;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.mobapps.client.like.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.util.ParseKeys;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.parse.ParseObject;

public class SplashActivity extends AppCompatActivity implements SplashView {

    private static String TAG = "SplashActivity";
    private MobAppsApplication app;
    private SplashPresenter presenter;
    private AlertDialog alertDialog;
    /**
     * Set once the next activity is launched, so later broadcasts or callbacks cannot start a
     * second one.
     */
    private boolean navigated = false;
    private boolean configLoaded = false;
    private boolean flurryReady = false;
    /**
     * Becomes true when the last race broadcast arrives. With userLoaded it decides whether
     * startNextScreen may proceed.
     */
    private boolean refreshReceived = false;
    private boolean userLoaded = false;

    /**
     * Any broadcast with a non-null action calls startNextScreen. The filter registers only
     * ACTION_LAST_RACE_LOADED, so in practice refreshReceived is set on every call.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ParseKeys.ACTION_LAST_RACE_LOADED)) {
                    refreshReceived = true;
                }
                startNextScreen();
            }
        }
    };

    /**
     * Clears the stored client, opens login and finishes the splash, so Back does not return to
     * this screen.
     */
    private void logoutAndGoToLogin(DialogInterface dialog, int which) {
        app.clearCurrentClient();
        startActivity(LoginActivity.Companion.newIntent(this));
        finish();
    }

    /**
     * The dialog cannot be cancelled, so this retry, which reruns the session check, is its only
     * exit.
     */
    private void onRetryClicked(DialogInterface dialog, int which) {
        presenter.checkSession();
    }

    @Override
    public void initFacebookApi(String appId) {
        Log.d(TAG, "initFacebookApi");
        if (app != null) {
            app.initFacebook(appId);
        }
    }

    /**
     * A null clientId leaves the Flurry user id unset, but the agent is still built. A session
     * resumed within 10000 ms continues as the same session.
     */
    @Override
    public void initFlurry(String appId, String clientId) {
        Log.d(TAG, "initFlurry");
        if (clientId != null) {
            FlurryAgent.setUserId(clientId);
        }

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withLogLevel(Log.ERROR)
                .build(getApplicationContext(), appId);
    }

    @Override
    public void showError(int title, int message) {
        // showError and showSessionInvalidDialog share alertDialog. If one dialog is already
        // showing, a second call shows nothing new, and a finishing activity shows none.
        if (!isFinishing()) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(title))
                        .setMessage(getString(message))
                        .setPositiveButton(getString(R.string.activity_splash_try_again),
                                (dialog, which) -> onRetryClicked(dialog, which))
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * The user is stored on the application even when null. With a user, navigation waits for the
     * last race broadcast; without one it proceeds at once.
     */
    @Override
    public void onUserFetched(@Nullable ParseObject user) {
        app.setCurrentClient(user);
        if (user != null) {
            userLoaded = true;
            app.fetchLastRace();
        } else {
            userLoaded = false;
            startNextScreen();
        }
    }

    @Override
    public void showSessionInvalidDialog() {
        if (!isFinishing()) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.activity_main_session_invalid_dialog_title))
                        .setMessage(getString(R.string.activity_main_session_invalid_dialog_message))
                        .setPositiveButton(getString(R.string.master_ok), (dialog, which) -> logoutAndGoToLogin(dialog, which))
                        .setCancelable(false)
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.SplashTheme);
        setContentView(R.layout.splash_activity);

        app = (MobAppsApplication) getApplication();
        presenter = new SplashPresenter(
                this,
                app.getSession(),
                AppRoomDatabase.getInstance(this),
                app.getSettings()
        );

        // Lays the content out behind the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ParseKeys.ACTION_LAST_RACE_LOADED);
        // Registered before presenter.onResume(), so a broadcast that follows the user fetch is not
        // missed. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, filter);

        // This runs from onCreate, not onResume, so the session check happens once per creation of
        // the activity.
        presenter.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver no longer calls into this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
    }

    // Leaves the splash once; a logged-in user waits for the last race broadcast first.
    public synchronized void startNextScreen() {
        // Example: a logged-in user before the broadcast has userLoaded true and refreshReceived
        // false, so nothing happens. After the broadcast both are true and navigation runs. With
        // no user, userLoaded is false and navigation runs immediately.
        if (refreshReceived || !userLoaded) {
            if (navigated) {
                return;
            }

            navigated = true;

            Intent next;
            // Priority order: an active search resumes ConfirmarActivity, otherwise a ride in
            // progress resumes TrafficCorrida, otherwise MainActivity opens. The extras mark the
            // two resume cases.
            if (app.getSettings().isSearching()) {
                next = new Intent(this, ConfirmarActivity.class);
                next.putExtra(ParseKeys.EXTRA_RESUME_REQUEST, true);
            } else if (app.getSettings().isRideInProgress()) {
                next = new Intent(this, TrafficCorrida.class);
                next.putExtra(ParseKeys.EXTRA_RESUME_RIDE, true);
            } else {
                next = new Intent(this, MainActivity.class);
            }

            // If the target is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the activities
            // above it. finish then drops the splash from the back stack.
            next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(next);
            finish();
        }
    }
}
