/*
 * Shows a ride help form as a web page inside a WebView and returns to the main screen when the
 * page reports it is done. onCreate reads the ride id, a title resource, a question type and ride
 * info from the launching intent and passes them to the presenter. showWebView, part of the
 * RideHelpView contract, builds the form URL from the server address and the ride details. While a
 * page loads, a loading overlay is shown and the window ignores touches. A JavaScript bridge named
 * "Android" lets the page call finish, which clears back to MainActivity.
 */
package com.galnodor.ui.ridehelp.web

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.util.ViewUtils

class RideHelpWebActivity : BaseActivity(), RideHelpView {

    companion object {
        const val TAG = "RideHelpWebActivity"
    }

    private lateinit var presenter: RideHelpPresenter
    private var rideId: String? = null


    private fun encodeBase64(payload: String): String {
        // NO_PADDING and NO_WRAP leave out trailing '=' and line breaks, so each value stays one
        // unbroken token in the query string; '+' and '/' are escaped so they arrive unchanged.
        return Uri.encode(Base64.encodeToString(payload.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)) ?: ""
    }

    private fun hideLoading() {
        Log.d(TAG, "hideLoading")
        findViewById<RelativeLayout>(R.id.loadingContainer)?.apply {
            ViewUtils.hide(this)
            // Undoes the FLAG_NOT_TOUCHABLE set in showLoading; without it the window would keep
            // ignoring touches after the page loads.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun initViews() {
        Log.d(TAG, "initViews")
        findViewById<AppCompatImageButton>(R.id.navBackButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showLoading() {
        Log.d(TAG, "showLoading")
        findViewById<RelativeLayout>(R.id.loadingContainer)?.apply {
            ViewUtils.show(this)
            // The window takes no touches while the overlay is up, so the half-loaded form cannot
            // be used.
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // On API 21 and lower the overlay is also moved to the top of its parent's child
            // order, so it draws over the WebView.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                bringToFront()
            }
        }
    }

    override fun showMainActivity() {
        Log.d(TAG, "showMainActivity")

        //Go to MainActivity
        val MainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes every activity above an existing MainActivity, and finish() below
        // closes this one as well.
        MainIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(MainIntent)
        finish()//finishing activity
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun showWebView(
        sessionToken: String,
        rideId: String,
        rideInfo: RideHelpPresenter.RideInfo
    ) {
        Log.d(TAG, "showWebView")

        val url = BuildConfig.SERVER_URL.replace("/parse/".takeIf { BuildConfig.SERVER_URL.endsWith("/parse/") } ?: "/parse", "")


        //params



        val params = "&rideId=$rideId" +
            "&appPackage=${BuildConfig.APPLICATION_ID}" +
            "&sessionToken=$sessionToken" +
            "&email=${encodeBase64(rideInfo.email)}" +
            "&name=${encodeBase64(rideInfo.name)}" +
            "&phone=${encodeBase64(rideInfo.phone)}" +
            "&type=${encodeBase64(rideInfo.type)}" +
            "&ownerEmail=${encodeBase64(rideInfo.ownerEmail)}" +
            "&problemTitle=${encodeBase64(rideInfo.problemTitle)}" +
            "&rideDate=${rideInfo.rideDate}" +
            "&origin=${encodeBase64(rideInfo.origin)}" +
            "&destination=${encodeBase64(rideInfo.destination)}"
        ;

        // The query starts with '&', so the URL reads "help-form.html?&rideId=...". rideId,
        // sessionToken and rideDate are inserted as they are, and the free-text fields go through
        // encodeBase64. The load is started here, before the settings, client and bridge below are
        // applied.
        findViewById<WebView>(R.id.webView)?.apply {
            loadUrl("$url/public/web/help-form.html?$params")
        }

        findViewById<WebView>(R.id.webView)?.apply {
            settings?.apply {
                javaScriptEnabled = true
            }
        }


        findViewById<WebView>(R.id.webView).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    hideLoading()
                    super.onPageFinished(view, url)
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    showLoading()
                    super.onPageStarted(view, url, favicon)
                }
            }
        }
        // The page reaches this object as window.Android and can call only its
        // @JavascriptInterface methods.
        findViewById<WebView>(R.id.webView)?.addJavascriptInterface(
            WebAppInterface(this),
            "Android"
        )
    }

    /**
     * Nested rather than inner, so it holds only the RideHelpView passed in.
     */
    class WebAppInterface(private val view: RideHelpView) {
        @JavascriptInterface
        fun finish() {
            Log.d(TAG, "WebAppInterface finish")
            view.showMainActivity()
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_help_web)

        presenter =
            RideHelpPresenter(this, mobAppsApplication.appConfigCloud)                          //Presenter Initialization

        Log.d(TAG, "onCreate")
        // rideId stays null when the extra is absent, and the presenter receives that null.
        intent.getStringExtra("rideId")?.let {
            rideId = it
        }

        // -1 marks a missing extra. 0 is rejected too, since it is never a valid resource id.
        val titleID = intent.getIntExtra("questionTitle", -1)
        val extraType = intent.getStringExtra("questionType")
        var titleText = getString(R.string.activity_ride_help_title)
        var defaultTitle = getString(R.string.activity_ride_help_title)
        // The toolbar always shows the default title. Only the presenter gets the resolved
        // titleText.
        findViewById<TextView>(R.id.pageToolbarTitle).apply {
            text = defaultTitle
        }
        if (titleID != -1 && titleID != 0) {
            titleText = getString(titleID)

        }

        // The extra may be null. let is called without '?', so null is passed on to initialize.
        intent.getParcelableExtra<RideHelpPresenter.RideInfo>("rideInfo").let {
            presenter.initialize(rideId, titleText, it, extraType)
        }
        initViews()
    }


}
