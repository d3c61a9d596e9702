package com.mivania.ludokotlin.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivania.ludokotlin.R

/** Shown, with the task cleared, when the server says this version must be updated. */
class UpdateRequiredActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_required)
    }
}
