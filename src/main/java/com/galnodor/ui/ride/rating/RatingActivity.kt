package com.galnodor.ui.ride.rating

import androidx.appcompat.app.AppCompatActivity

class RatingActivity : AppCompatActivity()
