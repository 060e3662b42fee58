/*
 * Shows the promotion screen, which is reached from the FAQ screen. Its single button opens the
 * store web page through openWebsite and then records a CTA event; the event is skipped when the
 * application is not a MyApp.
 */
package com.ralridex.yankeecandle.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import com.ralridex.yankeecandle.MyApp
import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.component.Analytics
import com.ralridex.yankeecandle.extras.openWebsite

class PromotionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)

        setSystemPadding()

        findViewById<ImageView>(R.id.findStoreButton).setOnClickListener {
            openWebsite(this, "https://stores.brand.example/")
            provideAnalytics()?.trackEvent("CTA tapped", hashMapOf("CTA" to "Find nearest store"))
        }
    }

    private fun provideAnalytics(): Analytics? = (application as? MyApp)?.provideAnalytics()

    companion object {

        // Builds an explicit intent for this activity with no extras.
        fun newIntent(context: Context): Intent {
            return Intent(context, PromotionActivity::class.java)
        }
    }
}
