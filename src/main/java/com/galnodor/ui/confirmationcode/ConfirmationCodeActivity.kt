package com.galnodor.ui.confirmationcode

import androidx.appcompat.app.AppCompatActivity

class ConfirmationCodeActivity : AppCompatActivity()
