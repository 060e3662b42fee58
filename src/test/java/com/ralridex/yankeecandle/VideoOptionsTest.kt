/*
 * Robolectric tests of VideoOptionsActivity, opened through its newIntent with a Label whose video
 * lies on the local backend. They fire the VideoView's prepared and completion listeners by hand
 * with prepared players, to check playback, the resume position and the options shown at the end.
 * They tap save and share to check the storage permission request, the download into external
 * storage, its gallery row, the media scan broadcast and the content URI handed to the share
 * chooser. They also recreate the activity from saved state. Gallery is registered as MediaStore's
 * provider and records each inserted row.
 */
package com.ralridex.yankeecandle

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.ralridex.yankeecandle.activity.PromotionActivity
import com.ralridex.yankeecandle.activity.VideoOptionsActivity
import com.ralridex.yankeecandle.model.Label
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoOptionsTest {

    private val backend = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val vanilla = Label("vanilla", backend.baseUrl + "videos/vanilla.mp4", null, null, null)
    /**
     * The path where a saved vanilla video is expected, in the Video folder of external storage.
     */
    private val savedFile = File(Environment.getExternalStorageDirectory(), "Video/vanilla.mp4")

    @Before
    fun setUp() {
        // Registers Gallery under the MediaStore authority so the activity's inserts land in it.
        // The list lives in a companion object, which a new test instance does not reset, so it is
        // cleared here.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Gallery.inserted.clear()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * setup(state) creates and restores with the Bundle, so an empty Bundle opens a fresh screen
     * and a saved one recreates it.
     */
    private fun open(label: Label = vanilla, state: Bundle = Bundle()) =
        Robolectric.buildActivity(VideoOptionsActivity::class.java, VideoOptionsActivity.newIntent(app, label)).setup(state)

    private fun VideoOptionsActivity.video() = shadowOf(findViewById<VideoView>(R.id.videoView))

    private fun VideoOptionsActivity.optionsShown() = findViewById<View>(R.id.contentContainer).visibility == View.VISIBLE

    private fun VideoOptionsActivity.saveText() = findViewById<TextView>(R.id.saveText).text.toString()

    /**
     * Answers the last permission request as granted. It first checks the request asked for
     * WRITE_EXTERNAL_STORAGE, then grants it in the shadow app so later permission checks pass. It
     * clears the intents started so far, so later peeks see only what follows the grant, and
     * finally delivers the result to the activity.
     */
    private fun VideoOptionsActivity.grantStorage() {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(this).clearNextStartedActivities()
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Collects every TextView's text in the view tree, depth first, to find a message wherever in
     * the window it appears.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun videoPlaysThroughResumesWhereItWasAndReplaysFromTheStart() {
        val controller = open()
        val activity = controller.get()
        // The VideoView is given the label's remote URL directly.
        assertEquals(vanilla.videoUrl, activity.video().videoPath)
        val player = preparedPlayer(vanilla.videoUrl)
        // The shadow VideoView has no player of its own, so the media controller is attached to it
        // by hand before the prepared callback.
        activity.mediaController!!.setMediaPlayer(activity.findViewById<VideoView>(R.id.videoView))
        activity.video().onPreparedListener.onPrepared(player)
        // Prepared starts playback and shows the controller, with the options still hidden, and
        // logs Video started for the label.
        assertTrue(player.isPlaying && activity.mediaController!!.isShowing)
        assertFalse(activity.optionsShown())
        assertTrue(logsOf("Answers").contains("custom event: Video started {Label ID=vanilla}"))
        // Position 700 is taken before the pause, stop and restart cycle. The fresh player
        // prepared afterwards must seek back to 700 and keep playing.
        activity.findViewById<VideoView>(R.id.videoView).seekTo(700)
        controller.pause().stop().restart().start().resume()
        val back = preparedPlayer(vanilla.videoUrl)
        activity.video().onPreparedListener.onPrepared(back)
        // idleUntil with a condition that is always true runs the main looper exactly once, for
        // work the activity posts from the prepared callback.
        idleUntil { true }
        assertTrue(back.currentPosition == 700 && back.isPlaying)

        // Play-through shows the options and sets videoSeen.
        activity.video().onCompletionListener.onCompletion(player)
        assertTrue(activity.optionsShown() && activity.videoSeen)
        // The position is set to 900, so a lower position afterwards proves that replay sought
        // back. Play must restart with the options hidden and videoSeen cleared.
        player.seekTo(900)
        activity.findViewById<View>(R.id.replayContainer).performClick()
        assertTrue(player.currentPosition < 900)
        assertTrue(player.isPlaying && !activity.videoSeen && !activity.optionsShown())
    }

    @Test
    fun saveAsksForStorageThenDownloadsIntoTheGallery() {
        val activity = open().get()
        // Save first asks for storage; the download starts only after the grant.
        activity.findViewById<View>(R.id.save).performClick()
        activity.grantStorage()
        assertTrue(idleUntil { activity.saveText() == app.getString(R.string.saved) })
        // The saved file must be as long as the backend's resource for the same video.
        assertEquals(File(backend.javaClass.getResource("/backend/videos/vanilla.mp4")!!.toURI()).length(), savedFile.length())
        // Exactly one gallery row may be inserted, and its DATA column is the saved path.
        assertEquals(savedFile.absolutePath, Gallery.inserted.single().getAsString(MediaStore.Video.Media.DATA))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        // Once the video is saved, the save button loses its click listener. A new screen for the
        // same label also reads saved straight away, since the file exists.
        assertFalse(activity.findViewById<View>(R.id.save).hasOnClickListeners())
        assertEquals(app.getString(R.string.saved), open().get().saveText())
    }

    @Test
    fun failedDownloadRemovesThePartialFile() {
        // Permission is granted up front, so the tap downloads without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open(Label("balsam", backend.baseUrl + "videos/balsam.mp4", null, null, null)).get()
        activity.findViewById<View>(R.id.save).performClick()
        // After the failed download the button is enabled again and reads save, no file starting
        // with balsam is left, and the error text shows somewhere in the window.
        assertTrue(idleUntil { activity.findViewById<View>(R.id.save).isEnabled })
        assertEquals(app.getString(R.string.save), activity.saveText())
        assertTrue(savedFile.parentFile!!.listFiles()!!.none { it.name.startsWith("balsam") })
        assertTrue(idleUntil { texts(activity.window.decorView).contains(app.getString(R.string.error_video_save)) })
    }

    @Test
    fun videoStillDownloadingDoesNotCountAsSaved() {
        // A raw HTTP server on a free loopback port. It sends headers announcing 2048 bytes and
        // the first 1024, then holds the rest until the latch opens, so a half-written file can be
        // observed.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val rest = CountDownLatch(1)
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) {
                    socket.use {
                        val request = it.getInputStream().bufferedReader()
                        // Reads the request up to the blank line that ends its headers.
                        while (request.readLine()?.isNotEmpty() == true) {}
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2048\r\n\r\n".toByteArray() + ByteArray(1024))
                        rest.await()
                        it.getOutputStream().write(ByteArray(1024))
                    }
                }
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val held = Label("held", "http://127.0.0.1:${server.localPort}/held.mp4", null, null, null)
        val activity = open(held).get()
        activity.findViewById<View>(R.id.save).performClick()
        // Some file in the folder has reached 1024 bytes, so the download is under way but
        // incomplete.
        assertTrue(idleUntil { savedFile.parentFile!!.listFiles()?.any { it.length() == 1024L } == true })
        // A new screen for the same label must still offer save, so a file still downloading does
        // not count as saved.
        assertEquals(app.getString(R.string.save), open(held).get().saveText())
        // Releasing the rest lets the download finish at 2048 bytes as held.mp4.
        rest.countDown()
        assertTrue(idleUntil { activity.saveText() == app.getString(R.string.saved) })
        assertEquals(2048L, File(savedFile.parentFile, "held.mp4").length())
        server.close()
    }

    @Test
    fun shareSendsAContentUriOfTheCachedOrSavedCopy() {
        val controller = open()
        val activity = controller.get()
        // With nothing saved, share first downloads the video into the external cache, once
        // storage is granted.
        activity.findViewById<View>(R.id.shareContainer).performClick()
        activity.grantStorage()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val cached = File(activity.externalCacheDir, "vanilla.mp4")
        assertTrue(cached.exists())
        fun sharedUri(): Uri {
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(app.getString(R.string.file_provider_authority), uri.authority)
            return uri
        }
        // The URI uses the FileProvider authority, with shared_videos as the path name for the
        // cached copy.
        assertEquals("content://" + app.getString(R.string.file_provider_authority) + "/shared_videos/vanilla.mp4", sharedUri().toString())
        assertTrue(logsOf("Answers").contains("share event: {contentName=Video shared, contentId=vanilla}"))
        // Pausing and resuming deletes the cached copy.
        controller.pause().resume()
        assertFalse(cached.exists())

        // Storage was granted earlier, so save downloads at once. Share must then use the saved
        // file, whose URI path is /videos/vanilla.mp4.
        activity.findViewById<View>(R.id.save).performClick()
        assertTrue(idleUntil { activity.saveText() == app.getString(R.string.saved) })
        activity.findViewById<View>(R.id.shareContainer).performClick()
        assertEquals("/videos/vanilla.mp4", sharedUri().path)
    }

    @Test
    fun backTracksTheCloseAndCreateOpensThePromotion() {
        val activity = open().get()
        // Create opens PromotionActivity. Back then finishes the screen and logs Label closed with
        // Did play through=F, as the video never completed.
        activity.findViewById<View>(R.id.createButton).performClick()
        assertEquals(PromotionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertTrue(logsOf("Answers").contains("custom event: Label closed {Label ID=vanilla, Did play through=F}"))
    }

    @Test
    fun recreatedScreenGetsSeenAndPositionBack() {
        val controller = open()
        // Seen is set with position 1234 before saving. The restored screen must show the options
        // at once, and on prepare seek to 1234 without playing.
        controller.get().videoSeen = true
        controller.get().videoPosition = 1234
        val state = Bundle()
        controller.saveInstanceState(state)
        val restored = open(state = state).get()
        assertTrue(restored.videoSeen && restored.optionsShown())
        val player = preparedPlayer(vanilla.videoUrl)
        restored.video().onPreparedListener.onPrepared(player)
        idleUntil { true }
        assertEquals(1234, player.currentPosition)
        assertFalse(player.isPlaying)
    }

    /** The device's gallery, as it takes a new video's row from an app that targets SDK 28. */
    class Gallery : ContentProvider() {
        /**
         * Static so the test can read the rows received by the provider instance that Robolectric
         * creates itself.
         */
        companion object {
            val inserted = ArrayList<ContentValues>()
        }

        /**
         * Records the row and returns the URI with the row's 1-based position appended as its id,
         * so the first insert ends in /1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted.add(values!!)
            return ContentUris.withAppendedId(uri, inserted.size.toLong())
        }

        override fun onCreate() = true
        /**
         * Returns no rows and changes nothing, so insert is the only call with an effect.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
