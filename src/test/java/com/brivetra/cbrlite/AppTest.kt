/*
 * Sets up the shared ground for the screen tests: AsyncTasks go to a paused executor that settle
 * drains, and helpers start MainActivity with storage allowed, open a row's reader, drive the seek
 * bar and send multi-finger touches. Archives are built on the fly, as noise PNGs in zips or as
 * copies of the pages.cbr resource. The helpers read only laid-out views, so the tests check what
 * is on screen.
 */
package com.brivetra.cbrlite

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ortiz.touchview.TouchImageView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** What the tests share: the app as Robolectric hosts it, its background tasks run to the end, and archives to read. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Queues every AsyncTask until runAll or runNext, so a test decides when background work
     * happens.
     */
    val tasks = PausedExecutorService()
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so a folder that ShadowEnvironment swaps in later is
     * still seen.
     */
    val downloads: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** Background tasks run when a test says so, and data that is no image decodes to null as on a device. */
    @Before
    fun runTasksHere() {
        ShadowPausedAsyncTask.overrideExecutor(tasks)
        ShadowBitmapFactory.setAllowInvalidImageData(false)
    }

    /** Runs the AsyncTasks that the screens started and what they post back, until none are left. */
    fun settle() {
        // Idling first lets main-thread work queue its tasks; a task's result can start further
        // tasks, so the loop ends only after a pass that ran none.
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (tasks.runAll() > 0)
    }

    /** MainActivity started with storage permission held (Recent) or allowed on its request (Downloads). */
    fun main(held: Boolean = false): MainActivity {
        if (held) shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (!held) {
            val request = shadowOf(main).lastRequestedPermission
            // Grants the permission and then answers the request as the system dialog would, with
            // every result granted.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        settle()
        return main
    }

    fun title(activity: Activity) = activity.findViewById<TextView>(R.id.title).text.toString()

    /**
     * Reads only children that are laid out, so rows below the screen are missing; one test uses a
     * taller screen for this reason.
     */
    fun rows(main: MainActivity) = (0 until main.rview.childCount).map {
        main.rview.getChildAt(it).findViewById<TextView>(R.id.list_name).text.toString()
    }

    /** Taps the row and starts the reader that it asked for. */
    fun open(main: MainActivity, row: Int): ActivityController<out Activity> {
        main.rview.getChildAt(row).performClick()
        // Robolectric records the started activity without launching it, so the reader is built
        // here from the same intent.
        val intent = shadowOf(main).nextStartedActivity
        val reader = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        settle()
        return reader
    }

    fun pages(reader: Activity) = reader.findViewById<RecyclerView>(R.id.rv)

    fun page(reader: Activity) = pages(reader).getChildAt(0) as TouchImageView

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Lets go of the seek bar at the given percent. */
    fun seek(reader: Activity, percent: Int) {
        val bar = reader.findViewById<SeekBar>(R.id.seekBar)
        bar.progress = percent
        // Setting the progress does not call the listener's stop method, and the reader acts only
        // there, so it is called directly.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        settle()
    }

    /** Sends the view a touch event with a finger at each point. */
    fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
        val ids = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val at = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        val now = SystemClock.uptimeMillis()
        // One event with a pointer per point, ids 0 to n - 1, no meta or button state and unit
        // precision.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, points.size, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Reads from the test classpath root; a missing resource fails the test at the !!.
     */
    fun resource(name: String, to: File) = to.apply { writeBytes(AppTest::class.java.getResource("/$name")!!.readBytes()) }

    /** A PNG of noise, big enough for the page size filters. */
    fun png(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Seeded from the size, so each image is the same on every run; noise barely compresses,
        // so 60×80 takes far more than 9000 bytes while 8×8 stays far below.
        val random = Random(width * 31L + height)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, random.nextInt())
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Entries are written in the map's insertion order, and each putNextEntry ends the previous
     * entry.
     */
    fun zip(to: File, entries: Map<String, ByteArray>) = to.apply {
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) }
        }
    }
}
