/*
 * Shows the FAQ screen and wires its controls. The create button opens PromotionActivity and
 * records a CTA event, three text links open web pages through openWebsite, and the contact button
 * opens the Intercom messenger. Other screens start it with the intent from newIntent.
 */
package com.ralridex.yankeecandle.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ralridex.yankeecandle.MyApp
import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.component.Analytics
import com.ralridex.yankeecandle.extras.openWebsite

import io.intercom.android.sdk.Intercom

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class FAQActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        setSystemPadding()

        findViewById<LinearLayout>(R.id.createButton).setOnClickListener {
            startActivity(PromotionActivity.newIntent(this))

            // The event is sent after startActivity. If provideAnalytics() returns null, tracking
            // is skipped without an error.
            provideAnalytics()?.trackEvent("CTA tapped", hashMapOf("CTA" to "Create your personalized candle"))
        }

        findViewById<TextView>(R.id.legalLink).setOnClickListener {
            openWebsite(this, "https://www.brand.example/customer-service/privacy-and-security")
        }

        findViewById<TextView>(R.id.termsLink).setOnClickListener {
            openWebsite(this, "https://www.brand.example/customer-service/terms-and-conditions")
        }

        findViewById<TextView>(R.id.techLink).setOnClickListener {
            openWebsite(this, "https://quikklycodes.com/legals")
        }

        findViewById<Button>(R.id.contactButton).setOnClickListener {
            // Intercom.client() depends on the initialize call made earlier in MyApp.onCreate.
            Intercom.client().displayMessenger()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * The as? cast makes any Application that is not a MyApp yield null instead of throwing
     * ClassCastException.
     */
    private fun provideAnalytics(): Analytics? = (application as? MyApp)?.provideAnalytics()

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, FAQActivity::class.java)
        }
    }
}
