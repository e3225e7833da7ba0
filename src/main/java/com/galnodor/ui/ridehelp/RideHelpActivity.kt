/*
 * Loads the ride and its client, builds a RideInfo for the web help form, and only then asks
 * RideHelpPresenter, which has this activity as its view, for the questions for the ride's status.
 * The questions arrive in showQuestions. Each title comes from a string resource named
 * "ride_help_" plus the question key. Tapping a question opens RideHelpWebActivity with the ride
 * id, the title resource, the question key and the RideInfo. A ParseException during loading shows
 * an error instead.
 */
package com.galnodor.ui.ridehelp

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.ListView
import com.galnodor.client.Client
import com.galnodor.client.Question
import com.galnodor.client.Ride
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.ridehelp.web.RideHelpPresenter.RideInfo
import com.galnodor.ui.ridehelp.web.RideHelpWebActivity
import com.mobapps.client.like.R
import com.parse.ParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The help questions for one ride (started with "rideId"); a tapped question opens the web help
 * form with the ride's and the passenger's details.
 */
class RideHelpActivity : BaseActivity(), RideHelpView {

    private lateinit var presenter: RideHelpPresenter
    private val scope = MainScope()
    private var rideId = ""
    /**
     * Null until the load succeeds; because the questions are requested only after it is set, the
     * list never exists without it.
     */
    private var rideInfo: RideInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_help)
        presenter = RideHelpPresenter(this)
        rideId = intent.getStringExtra("rideId") ?: ""
        scope.launch {
            try {
                val ride = Ride.getById(rideId)
                // fetchIfNeeded blocks, so it runs on the IO dispatcher; a ride with no "cliente"
                // leaves email, name and phone empty.
                val client = withContext(Dispatchers.IO) { (ride.getParseObject("cliente") as Client?)?.fetchIfNeeded<Client>() }
                rideInfo = RideInfo(
                    client?.getEmail() ?: "", client?.getName() ?: "", client?.getPhone() ?: "",
                    origin = ride.origin ?: "", destination = ride.destiny ?: "",
                    rideDate = DateFormat.format("dd/MM/yyyy", ride.createdAt).toString()
                )
                // A ride with no status passes null to the presenter.
                presenter.loadQuestions(ride.status?.objectId)
            } catch (e: ParseException) {
                e.printStackTrace()
                showError(R.string.activity_ride_help_load_error)
            }
        }
    }

    override fun showQuestions(questions: ArrayList<Question>) {
        // getIdentifier returns 0 when no string resource has that name; a key "late", for
        // example, looks up "ride_help_late".
        val titles = questions.map { resources.getIdentifier("ride_help_" + it.key, "string", packageName) }
        val list = findViewById<ListView>(R.id.questionList)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            titles.mapIndexed { i, title -> if (title != 0) getString(title) else questions[i].key })
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(this, RideHelpWebActivity::class.java)
                    .putExtra("rideId", rideId)
                    .putExtra("questionTitle", titles[position])
                    .putExtra("questionType", questions[position].key)
                    .putExtra("rideInfo", rideInfo)
            )
        }
    }

    override fun showError(message: Int) = showMessage(message)

    override fun onDestroy() {
        // Cancelling the scope ends a load still running when the screen closes.
        scope.cancel()
        super.onDestroy()
    }
}
