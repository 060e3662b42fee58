/*
 * Plays a label's video through a URL from the app's proxy, then shows replay, save, share and
 * create actions once the video has played through. The position and the seen flag are annotated
 * for state saving, and the prepared listener seeks back to that position. Save downloads into a
 * Video folder on external storage and registers the file with MediaStore. Share downloads into
 * the external cache and hands a FileProvider URI to a chooser; onResume deletes that cached copy.
 * Downloads run on a new thread and report back on the main thread, with Uri.EMPTY meaning
 * failure.
 */
package com.ralridex.yankeecandle.activity

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ShareEvent
import com.evernote.android.state.State
import com.ralridex.yankeecandle.MyApp
import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.component.YCMediaController
import com.ralridex.yankeecandle.model.Label

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import kotlinx.android.synthetic.main.activity_video_options.*

import timber.log.Timber

class VideoOptionsActivity : BaseActivity() {

	var mediaController: YCMediaController? = null
	/**
	 * Milliseconds taken from videoView.currentPosition in onPause; the prepared listener seeks
	 * the player here.
	 */
	@State
	var videoPosition = 0
	/**
	 * Set when playback completes; while true, preparing the player seeks without starting, and
	 * the actions stay visible.
	 */
	@State
	var videoSeen = false
	/**
	 * The two request codes record whether a download waiting for permission was meant for save or
	 * for share.
	 */
	private val REQUEST_PERMISSION_WRITE = 10
	private val REQUEST_PERMISSION_WRITE_FOR_SHARE = 11
	/**
	 * Saved videos live here under the file name taken from their URL; isVideoSaved looks only in
	 * this folder.
	 */
	val rootDir = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Video"
	/**
	 * Last prepared player, kept so that replay can rerun the prepared listener on it without
	 * rebuilding the view.
	 */
	var mediaPlayer: MediaPlayer? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Timber.i("++ onCreate ++")
		setContentView(R.layout.activity_video_options)
		contentContainer.visibility = if (videoSeen) View.VISIBLE else View.GONE
		overlay.visibility = if (videoSeen) View.VISIBLE else View.GONE
		setSystemPadding()
		val label = intent.getSerializableExtra(PARAM_LABEL) as Label
		initVideo()
		// Replay clears the seen flag and position, then restarts from zero on the existing
		// player; if that player rejects the calls with IllegalStateException, the video view is
		// set up again.
		replayContainer.setOnClickListener {
			videoSeen = false
			videoPosition = 0
			if (mediaPlayer != null) {
				try {
					onPreparedListener.onPrepared(mediaPlayer!!)
				} catch (e: IllegalStateException) {
					initVideo()
				}
			} else {
				initVideo()
			}
			(application as? MyApp)?.provideAnalytics()?.trackEvent("Video replayed", hashMapOf("Label ID" to (label.id ?: "")))
		}
		initSaveVideoButton(label)
		shareContainer.setOnClickListener {
			// A copy already in rootDir is shared directly; otherwise a fresh copy is downloaded
			// into the cache with the share flag.
			if (isVideoSaved(label.videoUrl ?: "")) {
				val savedFile = File(rootDir, getFileNameFromUrl(label.videoUrl ?: ""))
				val uri = FileProvider.getUriForFile(this@VideoOptionsActivity, getString(R.string.file_provider_authority), savedFile)
				shareVideo(label, uri!!)
			} else {
				downloadFile(true)
			}
		}
		createButton.setOnClickListener {
			startActivity(PromotionActivity.newIntent(this))
			(application as? MyApp)?.provideAnalytics()?.trackEvent("CTA tapped", hashMapOf("CTA" to "Create your personalized candle"))
		}
	}

	/**
	 * When the file already exists the button shows the saved state and has no click listener, so
	 * a video cannot be saved twice from here.
	 */
	private fun initSaveVideoButton(label: Label) {
		if (isVideoSaved(label.videoUrl ?: "")) {
			save.setImageResource(R.drawable.ic_save_done)
			saveText.text = getString(R.string.saved)
			saveText.setTextColor(ContextCompat.getColor(this, R.color.main_color))
			save.setOnClickListener(null)
		} else {
			save.setImageResource(R.drawable.ic_save)
			saveText.text = getString(R.string.save)
			saveText.setTextColor(ContextCompat.getColor(this, android.R.color.white))
			save.setOnClickListener {
				downloadFile(false)
				(application as? MyApp)?.provideAnalytics()?.trackEvent("Label saved", hashMapOf("Label ID" to (label.id ?: "")))
			}
		}
	}

	/**
	 * Each call builds a new controller and points the video view at the proxy URL for the label's
	 * video. The completion listener is what reveals the actions and sets videoSeen.
	 */
	private fun initVideo() {
		val label = intent.getSerializableExtra(PARAM_LABEL) as Label
		Timber.i("Init Video")
		val proxy = (applicationContext as MyApp).getProxy()
		val proxyUrl = proxy.getProxyUrl(label.videoUrl)
		videoView.setVideoPath(proxyUrl)
		mediaController = YCMediaController(this)
		mediaController?.setAnchorView(container)
		mediaController?.setPadding(0, 0, 0, getSoftButtonsBarHeight())
		videoView.setMediaController(mediaController)
		mediaController?.realHide()
		videoView.setOnCompletionListener({
			mediaController?.realHide()
			contentContainer.visibility = View.VISIBLE
			overlay.visibility = View.VISIBLE
			videoSeen = true
			(application as? MyApp)?.provideAnalytics()?.trackEvent("Label completed", hashMapOf("Label ID" to (label.id ?: "")))
		})
		videoView.setOnPreparedListener(onPreparedListener)
	}

	/**
	 * On a replay or a return this seeks to videoPosition. If the video was already seen it stays
	 * paused, and the first completed seek hides the controller and removes itself. Otherwise
	 * playback starts, the listener is removed, the actions are hidden and the controller is
	 * shown.
	 */
	private val onPreparedListener = MediaPlayer.OnPreparedListener {
		it?.let { mp ->
			Timber.i("++ onPreparedListener  ++")
			Timber.i("Video position: %d", videoPosition)
			Timber.i("Video seen? %b", videoSeen)
			mp.seekTo(videoPosition)
			mp.setOnSeekCompleteListener({
				if (videoSeen) {
					mediaController?.realHide()
					mp.setOnSeekCompleteListener(null)
				}
			})
			if (!videoSeen) {
				mp.start()
				videoView.setOnPreparedListener(null)
				contentContainer.visibility = View.GONE
				overlay.visibility = View.GONE
				mediaController?.realShow()
				val label = intent.getSerializableExtra(PARAM_LABEL) as Label
				(application as? MyApp)?.provideAnalytics()?.trackEvent("Video started", hashMapOf("Label ID" to (label.id ?: "")))
			}
			mediaPlayer = mp
		}
	}

	/**
	 * Sends the URI through an ACTION_SEND chooser, then logs the share to Answers and to the
	 * app's analytics.
	 */
	private fun shareVideo(label: Label, uri: Uri) {
		val shareIntent = Intent(Intent.ACTION_SEND)
		shareIntent.type = "video/*"
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
		startActivity(Intent.createChooser(shareIntent, "Share your personalized video!"))
		val shareEvent = ShareEvent().putContentName("Video shared").putContentId(label.id ?: "")
		Answers.getInstance().logShare(shareEvent)
		(application as? MyApp)?.provideAnalytics()?.trackEvent("Video shared", hashMapOf("contentId" to (label.id ?: "")))
	}

	/**
	 * Without write permission this only requests it. onRequestPermissionsResult calls back in
	 * with the same share flag once permission is granted.
	 */
	private fun downloadFile(isShare: Boolean = false) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), if (isShare) REQUEST_PERMISSION_WRITE_FOR_SHARE else REQUEST_PERMISSION_WRITE)
		} else {
			if (isShare) {
				share.visibility = View.INVISIBLE
				shareProgress.visibility = View.VISIBLE
				shareContainer.isEnabled = false
			} else {
				save.visibility = View.INVISIBLE
				saveProgress.visibility = View.VISIBLE
			}
			// Save stays disabled during either kind of download and is enabled again only when
			// the result arrives.
			save.isEnabled = false
			val label = intent.getSerializableExtra(PARAM_LABEL) as Label
			Observable
				.create(ObservableOnSubscribe<Uri> {
					val fileURL = label.videoUrl ?: ""
					it.onNext(realDownloadFile(fileURL, getFileNameFromUrl(fileURL), isShare))
				})
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					Timber.i("%s download the video", if (it != Uri.EMPTY) "Success" else "Error")
					// The UI is left untouched once the activity is finishing.
					if (isFinishing) {
						return@subscribe
					}
					// Uri.EMPTY is realDownloadFile's failure marker.
					if (it != Uri.EMPTY) {
						if (isShare) {
							share.visibility = View.VISIBLE
							shareProgress.visibility = View.GONE
							shareContainer.isEnabled = true
							shareVideo(label, it)
						} else {
							save.visibility = View.VISIBLE
							saveProgress.visibility = View.GONE
							// The file now exists in rootDir, so the refresh switches the button
							// to its saved state.
							initSaveVideoButton(label)
						}
					} else {
						showMessage(R.string.error_video_save)
						if (isShare) {
							share.visibility = View.VISIBLE
							shareProgress.visibility = View.GONE
							shareContainer.isEnabled = true
						} else {
							save.visibility = View.VISIBLE
							saveProgress.visibility = View.GONE
							initSaveVideoButton(label)
						}
					}
					save.isEnabled = true
				}
		}
	}

	private fun getFileNameFromUrl(videoUrl: String) =
		videoUrl.substring(videoUrl.lastIndexOf('/') + 1)

	private fun isVideoSaved(videoUrl: String): Boolean {
		val savedFile = File(rootDir, getFileNameFromUrl(videoUrl))
		return savedFile.exists()
	}

	/**
	 * Copies the URL's stream in 1024-byte chunks into a ".part" file, renames it, then returns a
	 * FileProvider URI when sharing or a MediaStore insert URI when saving. On any exception it
	 * closes the streams, deletes the file and returns Uri.EMPTY.
	 */
	private fun realDownloadFile(fileURL: String, fileName: String, isShare: Boolean): Uri {
		var downloadedFile: File? = null
		var fileOutputStream: FileOutputStream? = null
		var input: BufferedInputStream? = null
		try {
			// Share copies go to the external cache, which onResume cleans; saved copies go to
			// rootDir.
			val rootFile = if (isShare) externalCacheDir else File(rootDir)
			rootFile.mkdir()
			Timber.i("Root dir: %s. Filename: %s", rootFile.absolutePath, fileName)
			val url = URL(fileURL)
			val urlConnection = url.openConnection()
			urlConnection.connect()
			val fileLength = urlConnection.contentLength
			// Written under a temporary name and renamed once complete, so isVideoSaved never
			// counts an unfinished download as saved.
			downloadedFile = File(rootFile, "$fileName.part")
			fileOutputStream = FileOutputStream(downloadedFile)
			input = BufferedInputStream(url.openStream(), 8192)
			val data = ByteArray(1024)
			var count = input.read(data)
			while (count != -1) {
				fileOutputStream.write(data, 0, count)
				count = input.read(data)
			}
			val completeFile = File(rootFile, fileName)
			if (!downloadedFile.renameTo(completeFile)) throw IOException("Could not rename " + downloadedFile)
			// From here the completed file is the one deleted if a later step throws.
			downloadedFile = completeFile
			Timber.i("Download success, maybe reporting new file to system for gallery...")
			var newlyDownloadedVideo = Uri.EMPTY
			if (isShare) {
				newlyDownloadedVideo = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), downloadedFile)
			} else {
				// The MediaStore row records the absolute path, and the scanner broadcast is sent
				// with the inserted URI.
				val values = ContentValues(1)
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/*")
				values.put(MediaStore.Video.Media.DATA, downloadedFile.absolutePath)
				newlyDownloadedVideo = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
				//Tell the media scanner about the new video file right away
				sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newlyDownloadedVideo))
				Timber.i("New video broadcast sent, finalizing...")
			}
			//Close all streams
			fileOutputStream.flush()
			fileOutputStream.close()
			input.close()
			Timber.i("All closed, reporting back...")
			return newlyDownloadedVideo
		} catch (ex: Exception) {
			Timber.e(ex, "Error processing video download")
			try {
				fileOutputStream?.close()
				input?.close()
			} catch (closeEx: IOException) {
				Timber.e(closeEx, "Error closing video download")
			}
			downloadedFile?.delete()
			return Uri.EMPTY
		}
	}

	override fun onResume() {
		super.onResume()
		Timber.i("++ onResume ++")
		// The prepared listener is cleared after the first start, so it is set again for the player
		// that the video view prepares anew on return, which then seeks back to videoPosition.
		videoView.setOnPreparedListener(onPreparedListener)
		try {
			val label = intent.getSerializableExtra(PARAM_LABEL) as Label
			// The cached share copy uses the same file name as the URL. Any failure here,
			// including a missing cache directory, is only logged.
			val tempFile = File(externalCacheDir.absolutePath, getFileNameFromUrl(label.videoUrl ?: ""))
			Timber.i("Temp file location: %s", tempFile.absolutePath)
			if (tempFile.exists()) {
				Timber.i("%s deleting file", if (tempFile.delete()) "Success" else "Problem")
			} else {
				Timber.i("No temp file to delete")
			}
		} catch (e: Exception) {
			Timber.e(e, "Error while trying to delete cached video")
		}
	}

	override fun onPause() {
		// Captured on every pause so the next prepare resumes from the same point.
		videoPosition = videoView.currentPosition
		Timber.i("Saving videoPosition to %d", videoView.currentPosition)
		super.onPause()
	}

	override fun onStop() {
		super.onStop()
	}

	/**
	 * A download is retried only when the first result is a grant; a denial leaves the buttons
	 * unchanged.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == REQUEST_PERMISSION_WRITE) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadFile()
			}
		} else if (requestCode == REQUEST_PERMISSION_WRITE_FOR_SHARE) {
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadFile(true)
			}
		}

	}

	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		Timber.i("++ onSaveInstanceState ++")
	}

	override fun onBackPressed() {
		val label = intent.getSerializableExtra(PARAM_LABEL) as Label
		(application as? MyApp)?.provideAnalytics()?.trackEvent("Label closed", hashMapOf("Label ID" to (label.id ?: ""), "Did play through" to if (videoSeen) "T" else "F"))
		finish()
	}

	companion object {

		/**
		 * Every method reads the Label back under this key with a non-null cast, so the activity
		 * must be started with this extra.
		 */
		val PARAM_LABEL = "label"

		/**
		 * The label goes into the intent as a Serializable extra.
		 */
		fun newIntent(context: Context, label: Label): Intent {
			Timber.i("Creating new VideoOptionsActivity intent")
			val intent = Intent(context, VideoOptionsActivity::class.java)
			intent.putExtra(PARAM_LABEL, label)
			return intent
		}
	}

}
