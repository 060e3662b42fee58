/*
 * Runs the label-scanning screen on top of the Quikkly ScanActivity. Frame results reach
 * onScanResult; on a success status the decoded tag id goes to getLabel, and the fetched label is
 * passed to VideoOptionsActivity. Meanwhile a one-second Handler chain (secondsRunnable) drives
 * updateSecondsUI, which shows timed tips and opens a help modal at 30 seconds, and the light
 * sensor adds a dark tip through tipChanged. The connectivity subscription and checkAPIStatus
 * share isScanEnabled, tipsEnabled and shouldStopSeconds to pause scanning, tips and the tick
 * chain. onResume starts the subscription, sensor and status check, and onPause disposes and stops
 * them.
 */
package com.ralridex.yankeecandle.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.github.nisrulz.sensey.LightDetector
import com.github.nisrulz.sensey.Sensey
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.ralridex.yankeecandle.MyApp
import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.activity.modal.BackendErrorModal
import com.ralridex.yankeecandle.activity.modal.ScanFailedModal
import com.ralridex.yankeecandle.component.ScanTip
import com.ralridex.yankeecandle.model.Label
import com.ralridex.yankeecandle.model.XOStatusEnum
import com.ralridex.yankeecandle.model.XOStatusReasonEnum
import com.ralridex.yankeecandle.service.APIService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.quikkly.android.ui.ScanActivity
import net.quikkly.core.IntUtils
import net.quikkly.core.ScanResult
import timber.log.Timber
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Extends the Quikkly scan activity, which delivers each processed frame to onScanResult; the
 * overridden lifecycle methods call through to it.
 */
class ScannerActivity : ScanActivity() {

    /**
     * When true, onCreate skips real scanning and hands a fixed Label to showVideo, which then
     * opens the video screen after a two-second countdown.
     */
    val FAKE_SCAN_ENABLED = false

    /**
     * Gates the rotate tip in updateSecondsUI; while false, the timer never shows that tip.
     */
    private val IS_LANDSCAPE_ENABLED = false

    /**
     * Compared with ScanResult.statusCode in onScanResult: only 200 and 300 mark a label as found,
     * and only 10000 counts as a successful scan.
     */
    val QC_SCAN_STATUS_UNKNOWN = 0
    val QC_SCAN_STATUS_NO_FRAME_SCANNED = 10
    val QC_SCAN_STATUS_NO_SHAPES_FOUND = 100
    val QC_SCAN_STATUS_SHAPE_FOUND = 200
    val QC_SCAN_STATUS_DOTS_FOUND = 300
    val QC_SCAN_STATUS_SUCCESS = 10000
    /**
     * Cleared when connectivity is lost or a backend outage view opens; while false, onScanResult
     * drops every result.
     */
    private var isScanEnabled: Boolean = true
    /**
     * Set on the first shape or dots status and never cleared, so "Label found" is tracked at most
     * once per activity instance.
     */
    var isScanFound: Boolean = false
    /**
     * Set on the first success so later frames are dropped while the label loads; only a failed
     * label request sets it back to false.
     */
    var isScanSuccess: Boolean = false
    val VIBRATE_SUCCESS_DURATION = 500L
    /**
     * Checked by secondsRunnable after each run: true lets the chain end instead of posting the
     * next tick.
     */
    var shouldStopSeconds: Boolean = false
    /**
     * Written by checkAPIStatus; while false, a regained connection hides the no-internet view but
     * does not re-enable scanning or restart the tick.
     */
    private var isApiStatusOK: Boolean = true
    private val REQUEST_CODE_ERROR_MODAL = 101
    private val REQUEST_CODE_BACKEND_ERROR_MODAL = 102
    /**
     * The count at which updateSecondsUI opens the help modal and resets; also the upper end of
     * the rotate tip window.
     */
    private val HELP_POPUP_MIN_TIME_ELAPSED = 30

    /**
     * Seconds counted by secondsRunnable; saved and restored through StateSaver, but set back to 0
     * by onResume and by an OK result from the help modal.
     */
    @State
    var timeElapsed: Int = 0
    /**
     * Turning tips off hides both tip view groups at once; turning them on shows nothing until the
     * next tick or light event calls tipChanged.
     */
    var tipsEnabled = true
        set(value) {
            if (!value) {
                scanTipViews.forEach { view -> view?.visibility = View.GONE }
                initialTipViews.forEach { view -> view?.visibility = View.GONE }
            }
            field = value
        }
    /**
     * The tip currently in the tip views, or null; while it is DARK, tipChanged ignores every
     * other tip until the light returns.
     */
    @State
    var currentScanningTip: ScanTip? = null
    var secondsHandler = Handler()
    /**
     * Each run shows tips for the current count before incrementing it. For example, a run at
     * timeElapsed 30 opens the popup, resets the count to 0 and then increments it to 1, and no
     * repost follows because shouldStopSeconds is now true.
     */
    private val secondsRunnable = object: Runnable {
        override fun run() {
            Timber.i("%d Seconds passed", timeElapsed)
            updateSecondsUI()
            timeElapsed++
            if (!shouldStopSeconds) {
                secondsHandler.postDelayed(this, 1000)
            }
        }
    }
    var disposable: Disposable? = null
    lateinit var initialTipViews: Array<View?>
    lateinit var scanTipViews: Array<View?>

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("extra_zoom", 2.0)

        super.onCreate(savedInstanceState)
        StateSaver.restoreInstanceState(this, savedInstanceState)
        setContentView(R.layout.activity_scan)

        setSystemPadding()

        // The initial glare tip and help prompt views, shown and hidden as one group; the safe
        // calls skip any id that is not in the layout.
        initialTipViews = arrayOf(
                findViewById(R.id.glare_image),
                findViewById(R.id.glare_text),
                findViewById(R.id.arrow),
                findViewById(R.id.faqText))

        // The two views reused for every timed or dark tip; tipChanged fills them from the tip's
        // image and string resources.
        scanTipViews = arrayOf(
                findViewById(R.id.tip_image),
                findViewById(R.id.tip_text))

        val faqButton = findViewById<ImageView>(R.id.faqButton)
        // Opening the FAQ leaves the scan, so the stop event is tracked together with the Help
        // CTA.
        faqButton.setOnClickListener {
            startActivity(FAQActivity.newIntent(this))
            (application as? MyApp)?.provideAnalytics()?.trackEvent("Label scan stopped")
            (application as? MyApp)?.provideAnalytics()?.trackEvent("CTA tapped", hashMapOf("CTA" to "Help"))
        }

        (application as? MyApp)?.provideAnalytics()?.trackEvent("Label scan initiated")
        (application as? MyApp)?.provideAnalytics()?.timeEvent("Label scanned")
        (application as? MyApp)?.provideAnalytics()?.timeEvent("Label scan stopped")

        // When a restored count falls in the rotate window and the device is already in landscape,
        // the count is pulled back to the start of that window.
        if (timeElapsed >= ScanTip.ROTATE.minTimeElapsed && timeElapsed < HELP_POPUP_MIN_TIME_ELAPSED) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                timeElapsed = ScanTip.ROTATE.minTimeElapsed
            }
        }

        if (FAKE_SCAN_ENABLED) {
            showVideo(Label(null, "https://videos.example/sample-label.mov",
                    "https://images.example/sample-shop.jpg", null, null))
        }
    }

    /**
     * Runs on every return to the screen, so the count starts from zero, connectivity and light
     * detection are subscribed fresh, and the backend status is checked again.
     */
    override fun onResume() {
        super.onResume()

        subscribeToNetworkChanges()
        timeElapsed = 0
        initSensors()

        checkAPIStatus()
    }

    /**
     * Disposing here keeps the network subscription and light sensor active only while the screen
     * is in front. Setting shouldStopSeconds does not remove the pending callback; the chain ends
     * after its next run.
     */
    override fun onPause() {
        (application as? MyApp)?.provideAnalytics()?.trackEvent("Label scan stopped")

        disposable?.dispose()

        Sensey.getInstance().stop()
        shouldStopSeconds = true
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as? MyApp)?.provideAnalytics()?.trackEvent("Label scan stopped")
    }

    /**
     * An OK result from the help modal restarts the count from zero; any result from the backend
     * error modal closes the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ERROR_MODAL) {
            if (resultCode == Activity.RESULT_OK) {
                timeElapsed = 0
            }
        } else if (requestCode == REQUEST_CODE_BACKEND_ERROR_MODAL) {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState ?: Bundle.EMPTY)
    }

    /**
     * Both light events are ignored while tips are disabled, for example after a success or during
     * an outage.
     */
    private val lightListener = object: LightDetector.LightListener {
        //        Invoked when covered (dark)
        override fun onDark() {
            Timber.i("++ On Dark ++")
            if (tipsEnabled) {
                tipChanged(ScanTip.DARK, true)
            }
        }

        //        Invoked when uncovered (light)
        override fun onLight() {
            Timber.i("++ On Light ++")
            if (tipsEnabled) {
                tipChanged(ScanTip.DARK, false)
            }
        }
    }

    /**
     * Sensey is initialised with this context before light detection starts; onPause stops it.
     */
    private fun initSensors() {
        Sensey.getInstance().init(this)
        Sensey.getInstance().startLightDetection(lightListener)
    }

    /**
     * While currentScanningTip is DARK, only DARK calls pass the first check, so a POSITION show
     * during darkness is dropped. A non-default show needs timeElapsed at or above the tip's
     * minTimeElapsed, and DEFAULT swaps to the initial views. Hiding the current DARK tip reruns
     * updateSecondsUI before the popup second, so the timed tip for that count returns. Hiding a
     * tip that is not current acts only for DEFAULT.
     */
    private fun tipChanged(tip: ScanTip, show: Boolean) {
        if (tip == ScanTip.DARK || currentScanningTip != ScanTip.DARK) {
            if (show) {
                if (tip == ScanTip.DEFAULT) {
                    initialTipViews.forEach { view -> view?.visibility = View.VISIBLE }
                    scanTipViews.forEach { view -> view?.visibility = View.GONE}
                } else {
                    if (timeElapsed >= tip.minTimeElapsed) {
                        this.currentScanningTip = tip
                        findViewById<ImageView>(R.id.tip_image).setImageResource(tip.imageResId)
                        val tipText = findViewById<TextView>(R.id.tip_text)
                        tipText.text = getString(tip.stringResId)

                        scanTipViews.forEach { view -> view?.visibility = View.VISIBLE}
                        initialTipViews.forEach { view -> view?.visibility = View.GONE }
                    }
                }
            } else if (currentScanningTip == tip) {
                currentScanningTip = null
                scanTipViews.forEach { view -> view?.visibility = View.GONE}

                if (tip == ScanTip.DARK) {
                    if (timeElapsed < HELP_POPUP_MIN_TIME_ELAPSED) {
                        updateSecondsUI()
                    }
                }
            } else if (tip == ScanTip.DEFAULT) {
                initialTipViews.forEach { view -> view?.visibility = View.GONE }
            }
        }
    }

    /**
     * Called every tick, so the tip for the current window is reapplied each second. The windows
     * run DEFAULT up to POSITION's minimum, POSITION up to ROTATE's minimum, and ROTATE up to 30,
     * the last only with landscape tips enabled and the device not in landscape.
     */
    private fun updateSecondsUI() {
        if (tipsEnabled) {
            if (timeElapsed >= ScanTip.DEFAULT.minTimeElapsed && timeElapsed < ScanTip.POSITION.minTimeElapsed) {
                Timber.i("Showing glare tip")
                tipChanged(ScanTip.DEFAULT, true)
            }
            if (timeElapsed >= ScanTip.POSITION.minTimeElapsed && timeElapsed < ScanTip.ROTATE.minTimeElapsed) {
                Timber.i("Showing position tip")
                tipChanged(ScanTip.POSITION, true)
            }
            if (IS_LANDSCAPE_ENABLED && resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (timeElapsed >= ScanTip.ROTATE.minTimeElapsed && timeElapsed < HELP_POPUP_MIN_TIME_ELAPSED) {
                    Timber.i("Showing rotation tip")
                    tipChanged(ScanTip.ROTATE, true)
                }
            }

            // The exact comparison fires once per run of the count, because the count rises by one
            // per tick and is reset here.
            if (timeElapsed == HELP_POPUP_MIN_TIME_ELAPSED) {
                Timber.i("Showing help popup")
                showHelpPopup()
                this.shouldStopSeconds = true
                this.timeElapsed = 0
                scanTipViews.forEach { view -> view?.visibility = View.GONE }
                initialTipViews.forEach { view -> view?.visibility = View.GONE }
            }
        }
    }

    private fun showHelpPopup() {
        startActivityForResult(ScanFailedModal.newIntent(this), REQUEST_CODE_ERROR_MODAL)
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets content sit under the system bars, so the status bar height is
     * added as top padding. The navigation bar size is added at the bottom in portrait and on the
     * right in landscape.
     */
    protected fun setSystemPadding() {
        val content = findViewById<View>(R.id.contentContainer)
        if (content != null) {
            val orientation = resources.configuration.orientation
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait - only extra padding at the bottom
                content.setPadding(
                        content.paddingLeft,
                        getStatusBarHeight(),
                        content.paddingRight,
                        getSoftButtonsBarHeight())
            } else {
                // In landscape - extra padding at the side
                content.setPadding(
                        content.paddingLeft,
                        getStatusBarHeight(),
                        content.paddingRight + getSoftButtonsBarWidth(),
                        content.paddingBottom)
            }
        }
        // Let the window extend outside the screen bounds
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; returns 0 when the lookup finds
     * no resource.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var result = 0
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * The bottom navigation bar is the gap between the real and usable display heights; for
     * example, 1920 real and 1794 usable give 126, and equal heights give 0.
     */
    protected fun getSoftButtonsBarHeight(): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        if (realHeight > usableHeight)
            return realHeight - usableHeight
        else
            return 0
    }

    /**
     * Same calculation with widths, for a navigation bar placed at the side in landscape.
     */
    protected fun getSoftButtonsBarWidth(): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val usableWidth = metrics.widthPixels
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realWidth = metrics.widthPixels
        if (realWidth > usableWidth)
            return realWidth - usableWidth
        else
            return 0
    }

    override public fun onScanResult(result: ScanResult?) {
        super.onScanResult(result)

        // Results are dropped while lost connectivity or a backend outage has disabled scanning.
        if (!isScanEnabled) { return }

        if (result != null && result.tags != null) {
            // After a success, later frames stop here until a failed label request clears the
            // flag.
            if (isScanSuccess) { return }

            val tags = result.tags
            val status = result.statusCode
            if (!isScanFound && (status == QC_SCAN_STATUS_SHAPE_FOUND || status == QC_SCAN_STATUS_DOTS_FOUND)) {
                isScanFound = true
                (application as? MyApp)?.provideAnalytics()?.trackEvent("Label found")
            }
            if (status == QC_SCAN_STATUS_SUCCESS) {
                Timber.i("Got scan result!")
                Timber.i("With first tag id: %s", tags[0]?.data)
                // The first tag's big-integer data is turned into an alphanumeric id, which is
                // used for both the analytics event and the backend request.
                val idResult = IntUtils.bigIntegerAsAlphanumeric(tags[0]?.data)
                // Set before the UI work is posted, so frames arriving in between are already
                // ignored.
                isScanSuccess = true
                (application as? MyApp)?.provideAnalytics()?.trackEvent("Label scanned", hashMapOf("Label ID" to idResult))
                runOnUiThread {
                    findViewById<ImageView>(R.id.backgroundImage).visibility = View.GONE
                    findViewById<ImageView>(R.id.backgroundImageSuccess).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.faqText).visibility = View.GONE
                    findViewById<ImageView>(R.id.arrow)?.visibility = View.GONE
                    findViewById<ImageView>(R.id.faqButton).visibility = View.GONE
                    findViewById<ImageView>(R.id.successImage).visibility = View.VISIBLE
                    // Disabling tips hides every tip view so none covers the success image.
                    tipsEnabled = false

                    // Uses a one-shot effect on API 26 and later and a plain duration on older
                    // releases; any failure is only logged.
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_SUCCESS_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            //deprecated in API 26
                            vibrator.vibrate(VIBRATE_SUCCESS_DURATION)
                        }
                    } catch (ex: Exception) {
                        Timber.e(ex, "Error vibrating")
                    }

                    // Any exception from the sound lookup or playback is caught, so getLabel below
                    // still runs.
                    try {
                        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val ringtone = RingtoneManager.getRingtone(applicationContext, notification)
                        ringtone.play()
                    } catch (ex: Exception) {
                        Timber.e(ex, "Error playing sound")
                    }

                    getLabel(idResult)
                }
            }
        }
    }

    /**
     * A centred white spinner is added to contentContainer while the request runs on a new thread,
     * and results are delivered on the main thread. On success the spinner is removed and
     * showVideo leaves the scanner, unless the activity is already finishing. On failure the
     * success UI is rolled back and the status is rechecked.
     */
    fun getLabel(labelId: String) {
        val progressbar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        progressbar.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        val layoutParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        progressbar.layoutParams = layoutParams
        findViewById<RelativeLayout>(R.id.contentContainer).addView(progressbar)
        APIService.create(this).getLabel(labelId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ label ->
                    if (!isFinishing) {
                        Timber.i(label.videoUrl)
                        findViewById<RelativeLayout>(R.id.contentContainer).removeView(progressbar)
                        showVideo(label)
                    }
                }, { throwable: Throwable? ->
                    Timber.e(throwable, "Error getting label")
                    // The failed scan is undone, so the scanner takes new results again.
                    findViewById<RelativeLayout>(R.id.contentContainer).removeView(progressbar)
                    findViewById<ImageView>(R.id.backgroundImage).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.backgroundImageSuccess).visibility = View.GONE
                    findViewById<ImageView>(R.id.faqButton).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.successImage).visibility = View.GONE
                    isScanSuccess = false
                    tipsEnabled = true
                    Toast.makeText(this, R.string.error_label_fetch, Toast.LENGTH_SHORT).show()
                    // Rechecked so that a backend outage behind the failure switches to the
                    // maintenance view or the error modal.
                    checkAPIStatus()
                })
    }

    /**
     * Finishing right after starting VideoOptionsActivity keeps the scanner out of the back stack.
     * In fake mode the same happens after a 2000 ms countdown whose ticks do nothing.
     */
    private fun showVideo(label: Label) {
        if (!FAKE_SCAN_ENABLED) {
            startActivity(VideoOptionsActivity.newIntent(this, label))
            finish()
        } else {
            object : CountDownTimer(2000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    val intent = VideoOptionsActivity.newIntent(this@ScannerActivity, label)
                    startActivity(intent)
                    finish()
                }
            }.start()
        }
    }

    /**
     * Queries the separate status endpoint with its basic authorization value. An offline status
     * with reason deploying shows the in-place maintenance view, and any other offline reason
     * opens the backend error modal. A request failure counts as a backend problem only while the
     * device has a connected network; offline, the connectivity subscriber handles the screen.
     */
    private fun checkAPIStatus() {
        APIService.create(this, APIService.API_STATUS_BASE_URL, false).getStatus(APIService.API_STATUS_BASIC_AUTHORIZATION_VALUE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ apiResult ->
                    if (apiResult?.services?.yankeeCandleLabelsStatus?.status == XOStatusEnum.offline.name) {
                        // A false status keeps a later reconnection from re-enabling scanning and
                        // the tick.
                        isApiStatusOK = false
                        val reason = apiResult.services?.yankeeCandleLabelsStatus?.reason
                        if (reason == XOStatusReasonEnum.deploying.name) {
                            showImprovingExperienceView()
                        } else if (reason == XOStatusReasonEnum.unkown.name) {
                            showTechnicalProblemsView()
                        } else {
                            showTechnicalProblemsView()
                        }
                    } else {
                        isApiStatusOK = true
                    }
                }, { throwable: Throwable? ->
                    Timber.e(throwable, "Error getting status")
                    if (isOnline()) {
                        showTechnicalProblemsView()
                        isApiStatusOK = false
                    }
                })
    }

    /**
     * Scanning and tips are switched off while the maintenance view covers the screen without
     * leaving it.
     */
    private fun showImprovingExperienceView() {
        isScanEnabled = false
        tipsEnabled = false
        findViewById<View>(R.id.maintenanceView)?.visibility = View.VISIBLE
    }

    /**
     * Scanning and tips stop before the modal opens; whatever result it returns, onActivityResult
     * finishes the scanner.
     */
    private fun showTechnicalProblemsView() {
        isScanEnabled = false
        tipsEnabled = false
        startActivityForResult(BackendErrorModal.newIntent(this), REQUEST_CODE_BACKEND_ERROR_MODAL)
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Each connectivity change becomes a Boolean: a CONNECTED state triggers a real internet
     * check, and any other state emits false directly. The Disposable is kept so onPause can end
     * the subscription.
     */
    private fun subscribeToNetworkChanges() {
        this.disposable = ReactiveNetwork.observeNetworkConnectivity(applicationContext)
                .flatMapSingle { connectivity ->
                    return@flatMapSingle if (connectivity.state == NetworkInfo.State.CONNECTED) {
                        ReactiveNetwork.checkInternetConnectivity()
                    } else {
                        Single.fromCallable { false }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isConnected: Boolean ->
                    Timber.i("Device is %s to the internet", if (isConnected) "CONNECTED" else "NOT connected")
                    if (isConnected) {
                        // Scanning, tips and the tick resume only if the last status check passed.
                        if (isApiStatusOK) {
                            tipsEnabled = true
                            isScanEnabled = true
                            shouldStopSeconds = false
                            // A tick still pending is dropped, so only one tick chain runs.
                            secondsHandler.removeCallbacks(secondsRunnable)
                            secondsHandler.post(secondsRunnable)
                        }
                        val noInternetView = findViewById<RelativeLayout>(R.id.noInternetView)
                        noInternetView.visibility = View.GONE
                    } else {
                        // Tips, scanning and the tick pause; the count keeps its value until
                        // onResume or the help modal resets it.
                        tipsEnabled = false
                        isScanEnabled = false
                        shouldStopSeconds = true
                        val noInternetView = findViewById<RelativeLayout>(R.id.noInternetView)
                        noInternetView.visibility = View.VISIBLE
                    }
                })

    }

    /**
     * Wraps the base context with Calligraphy so the layouts' font attributes are applied to this
     * activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    companion object {

        /**
         * Returns an explicit intent with no extras; onCreate adds the zoom extra itself.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, ScannerActivity::class.java)
        }
    }

}
