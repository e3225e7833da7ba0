package com.galnodor.ui.ridecancel

import androidx.appcompat.app.AppCompatActivity

class CancelRideActivity : AppCompatActivity()
