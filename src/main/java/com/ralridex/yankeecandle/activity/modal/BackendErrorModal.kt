/*
 * Shows the backend error layout as its own activity: callers start it through newIntent, and the
 * close button finishes it without setting a result, so a caller that started it for a result
 * receives RESULT_CANCELED.
 */
package com.ralridex.yankeecandle.activity.modal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.activity.BaseActivity

/**
 * Tells of technical problems with the backend; its button closes it.
 */
class BackendErrorModal : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modal_backend_error)

        findViewById<Button>(R.id.closeButton).setOnClickListener { finish() }
    }

    companion object {

        /**
         * Puts no extras on the intent, so the modal shows the same screen whoever starts it.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, BackendErrorModal::class.java)
        }
    }
}
