package com.ralridex.yankeecandle.activity.modal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.activity.BaseActivity

/**
 * Help popup after a scan has found nothing for a while. Try again ends it with RESULT_OK; Back
 * cancels it.
 */
class ScanFailedModal : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modal_scan_failed)

        findViewById<Button>(R.id.tryAgainButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ScanFailedModal::class.java)
        }
    }
}
