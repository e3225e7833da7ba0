/*
 * Shows a paged list of past rides that loads more as the user scrolls. onCreate builds the
 * presenter, then initList wires an adapter to the presenter's rideList LiveData and asks for the
 * first page. Each emission clears the paging flag and appends any rides to the adapter. Reaching
 * the last item requests the next page, unless a request is already pending or
 * presenter.listFinish is set. The presenter reports failure or no results through showError and
 * showEmpty, which switch the view flipper and hide the spinner.
 */
package com.galnodor.ui.historic

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R
import com.galnodor.client.Ride
import com.galnodor.adapter.ItemClickListener
import com.galnodor.adapter.RideAdapter
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.ridedetails.RideDetailsActivity
import com.galnodor.util.ViewUtils
import kotlinx.android.synthetic.main.activity_ride_history.*

class RideHistoryActivity : BaseActivity(), RideHistoricView, ItemClickListener<Ride> {

    // Set in onCreate before initList runs, because initList reads presenter.rideList straight
    // away.
    private lateinit var presenter: RideHistoricPresenter
    private var rideAdapter: RideAdapter? = null
    // True from a next-page request until the next LiveData emission; blocks duplicate requests
    // while the list stays scrolled to the end.
    private var listIsLoading = false

    companion object {
        private const val TAG = "RideHistoricActivity"
    }

    private fun hideLoading() {
        Log.d(TAG, "hideLoading:")

        val viewSpin: RelativeLayout? = spin_kit
        viewSpin?.let {
            ViewUtils.hide(viewSpin)
            // Undoes the FLAG_NOT_TOUCHABLE set by showLoading, so the window accepts touches
            // again.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun initList() {
        Log.d(TAG, "InitList")

        rideAdapter = RideAdapter(this)

        // Registered before the first loadRides call. A null or empty emission only clears the
        // paging flag and leaves the adapter and spinner as they are.
        presenter.rideList.observe(this, Observer<List<Ride>> {
            rideList ->
            if (listIsLoading){
                // Calls toggleLoadingItem a second time to pair with the call made when the page
                // was requested.
                rideAdapter?.toggleLoadingItem()
                listIsLoading = false
            }
            if (rideList != null && !rideList.isEmpty()) {
                hideLoading()
                rideAdapter?.addRides(rideList)
            }
        })

        rideAdapter?.let {
            rideRecyclerView.adapter = it
        }

        rideRecyclerView.layoutManager = LinearLayoutManager(this)

        // Loads the next page once the last item is fully visible
        rideRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val adapter = recyclerView.adapter
                linearLayoutManager?.let {
                    val lastCompletelyVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    adapter?.let {
                        // For example, with 20 items, fully showing index 19 triggers a request.
                        if (lastCompletelyVisibleItemPosition == adapter.itemCount - 1) {
                            // Stops further page requests while scrolling at the end, and once
                            // every ride is loaded; the flag clears only when the LiveData emits again.
                            if (!listIsLoading && !presenter.listFinish) {
                                listIsLoading = true
                                rideAdapter?.toggleLoadingItem()
                                Log.d(TAG, "RecyclerView onScrolled to finish count:" + adapter.itemCount)
                                // The offset is itemCount - 1, read after toggleLoadingItem has
                                // run.
                                presenter.loadRides(adapter.itemCount - 1)
                            }
                        }
                    }
                }
            }
        })

        showLoading()

        presenter.loadRides()
    }


    private fun showLoading() {
        Log.d(TAG, "showLoading:")
        val viewSpin: RelativeLayout? = spin_kit
        viewSpin?.let {
            ViewUtils.show(it)
            // Blocks touch input to the whole window until hideLoading clears the flag.
            window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    override fun onItemClick(item: Ride) {
        Log.d(TAG, "onItemClicked:")
        item?.let {
            val intent = Intent(this, RideDetailsActivity::class.java)
            // RideDetailsActivity receives the ride only as its objectId, under the "rideId" key.
            intent.putExtra("rideId", it.objectId)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun showError() {
        Log.d(TAG, "showMessage:")
        // Moves the flipper forward one child, so each call to this or showEmpty advances it
        // again.
        viewFlipper.showNext()
        ViewUtils.hide(noRaceAlert)
        ViewUtils.show(connectionErrorAnimation)
        connectionErrorAnimation.playAnimation()
        hideLoading()
    }


    /**
     * Activity Life cycle methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate:")

        super.onCreate(savedInstanceState)

        // Must come before any synthetic view such as backButton or spin_kit is read.
        setContentView(R.layout.activity_ride_history)

        presenter = RideHistoricPresenter(this)

        backButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        initList()
    }

    override fun showEmpty() {
        Log.d(TAG, "showNoResultMessage:")
        // Shows the no-ride alert and hides the connection error animation that showError
        // displays.
        viewFlipper.showNext()
        ViewUtils.show(noRaceAlert)
        ViewUtils.hide(connectionErrorAnimation)
        hideLoading()
    }
}
