/*
 * Shows the stored notifications in a list, with back and clear buttons, and opens a detail screen
 * for a tapped item. onCreate builds the presenter over the database and asks it to load. The
 * presenter's answers arrive through the NotificationsView callbacks, which hide the loading
 * layout and flip between the list page and the empty page. The activity passes itself to the
 * adapter as the click listener, so taps reach onItemClick.
 */
package com.galnodor.ui.notification

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R
import com.galnodor.adapter.ItemClickListener
import com.galnodor.adapter.NotificationsAdapter
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications
import com.galnodor.common.base.BaseActivity
import com.galnodor.util.ViewUtils

class NotificationsActivity : BaseActivity(), NotificationsView, ItemClickListener<Notifications>  {

    companion object {
        private const val TAG = "NotificationsActivity"
    }

    private lateinit var presenter: NotificationsPresenter
    private var adapter: NotificationsAdapter? = null
    private var database: AppRoomDatabase = AppRoomDatabase.getInstance(this)

    /**
     * The safe call means a layout without loadingLayout just skips the hide.
     */
    private fun hideLayout() {
        findViewById<RelativeLayout>(R.id.loadingLayout)?.let {
            ViewUtils.hide(it)
        }
    }

    private fun initViews() {
        Log.d(TAG, "initViews: ")
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Clearing only runs once showNotifications has built an adapter, so a tap before any list
        // is shown does nothing.
        findViewById<AppCompatImageButton>(R.id.clearButton).setOnClickListener {
            adapter?.let {
                presenter.clearNotifications()
                it.notifyDataSetChanged() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // Reassigned once the activity exists, so the presenter and every adapter share this
        // instance.
        database = AppRoomDatabase.getInstance(this)
        presenter = NotificationsPresenter(this, database)
        presenter.loadNotifications()

        initViews()
    }

    /**
     * Copies the tapped item's fields into extras under fixed keys for NotificationActivity, and
     * onBack is always true from this screen.
     */
    override fun onItemClick(item: Notifications) {
        Log.d(TAG, "onItemClicked: ")
        val intent = Intent(this, NotificationActivity::class.java)
        intent.putExtra("alert", item.message)
        intent.putExtra("title", item.title)
        intent.putExtra("image", item.image)
        intent.putExtra("link", item.link)
        intent.putExtra("coupon", item.coupon)
        intent.putExtra("onBack", true)
        startActivity(intent)
    }

    override fun showNotifications(notificationsStorage: List<Notifications>) {
        Log.d(TAG, "showListNotifications: ")
        hideLayout()

        // A new adapter is built on each call, replacing the old one, so the clear button acts on
        // the latest list.
        adapter = NotificationsAdapter(notificationsStorage, this, database, this)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.notificationsList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.notificationsList).adapter = adapter
        findViewById<ViewFlipper?>(R.id.notificationsFlipper)?.run {
            // Leave the "empty" page if it is currently shown
            if (this.currentView?.id == R.id.noDriversAlert) {
                this@NotificationsActivity.findViewById<ViewFlipper?>(R.id.notificationsFlipper)?.showPrevious()
            }
        }
    }

    /**
     * Only a message is shown; the loading layout and the flipper page stay as they are.
     */
    override fun showError() {
        showMessage(R.string.notification_default_error_message)
    }

    override fun showEmpty() {
        Log.d(TAG, "showEmptyMessage: ")
        hideLayout()
        // Moves one page forward from the list to the empty page, unless the empty page is shown.
        findViewById<ViewFlipper>(R.id.notificationsFlipper).run {
            if (currentView?.id != R.id.noDriversAlert) showNext()
        }
    }
}
