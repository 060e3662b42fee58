/*
 * Shared base for the app's screens. It wraps every activity context for Calligraphy fonts and
 * saves and restores annotated fields through StateSaver around the lifecycle. It also offers
 * helpers for edge-to-edge layout and short user messages. Subclasses call setSystemPadding()
 * after setContentView, so that contentContainer exists to be padded.
 */
package com.ralridex.yankeecandle.activity

import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.evernote.android.state.StateSaver
import com.ralridex.yankeecandle.R

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restore class state
        StateSaver.restoreInstanceState(this, savedInstanceState)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Pads contentContainer at the top by the status bar height and at the bottom by the
     * navigation bar height, then lets the window draw under both bars. The padding is what keeps
     * content out from under them. Without a contentContainer, only the window flag is set.
     */
    protected fun setSystemPadding() {
        val contentContainer = findViewById<View>(R.id.contentContainer)
        if (contentContainer != null) {
            contentContainer.setPadding(
                contentContainer.paddingLeft,
                getStatusBarHeight(),
                contentContainer.paddingRight,
                getSoftButtonsBarHeight()
            )
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
    }

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the system dimension is missing, so the height falls back
        // to 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var result = 0
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    protected fun getSoftButtonsBarHeight(): Int {
        // getMetrics gives the height left to the app and getRealMetrics gives the full screen
        // height, so their difference is the navigation bar. For example, 1920 real minus 1794
        // usable gives 126, and the result is 0 when no bar takes space.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        return if (realHeight > usableHeight)
            realHeight - usableHeight
        else
            0
    }

    protected fun showMessage(@StringRes message: Int) {
        val messageStr = getString(message)
        showMessage(messageStr, false)
    }

    protected fun showMessage(message: String) {
        showMessage(message, false)
    }

    /**
     * A Toast is used when forceToast is set or the activity has no content view to attach a
     * Snackbar to.
     */
    protected fun showMessage(message: String, forceToast: Boolean) {
        val contentView = findViewById<View>(android.R.id.content)
        if (contentView != null && !forceToast) {
            Snackbar.make(contentView, message, Snackbar.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // A null outState is replaced by Bundle.EMPTY, so StateSaver always receives a non-null
        // bundle.
        StateSaver.saveInstanceState(this, outState ?: Bundle.EMPTY)
    }
}
