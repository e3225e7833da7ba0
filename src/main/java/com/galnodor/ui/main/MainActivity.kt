package com.galnodor.ui.main

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
