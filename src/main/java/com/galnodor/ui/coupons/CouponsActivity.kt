package com.galnodor.ui.coupons

import androidx.appcompat.app.AppCompatActivity

class CouponsActivity : AppCompatActivity()
