/*
 * Shows a zip comic one page per swipe in a horizontal RecyclerView and remembers where the reader
 * stopped. onCreate opens the File passed as "dir", keeps its page-sized entries sorted by name in
 * listFinal, gives their count to Zip_Adpr and restores the saved position from the pgsave record
 * whose d is the file name. The seek bar and the scroll listener keep currPg, the bar and the page
 * counter in step. UnZipTask reads listFinal and zipfile, which onCreate must have set; after
 * onDestroy has closed the archive, a page that is not already in the cache gets the fallback
 * image. onDestroy stores currPg, stamps the archive's rsave record with the close time and
 * empties the cache.
 */
package com.brivetra.cbrlite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * The CBZ reader: reader's counterpart for zip archives, with Zip_Adpr for its pages.
 */
class ZipRd : AppCompatActivity() {
    /**
     * Zero-based position of the snapped page: loaded from pgsave, moved by the scroll listener
     * and written back in onDestroy.
     */
    private var currPg = 0
    var seekPage = 0
    lateinit var context: Context
    lateinit var listFinal: List<ZipEntry>
    lateinit var realm: Realm
    /**
     * Set to 1 only when getDefaultInstance throws; every later Realm use checks for 0 first, so
     * the lateinit realm is never read unset.
     */
    var noRealm = 0
    lateinit var zipfile: ZipFile
    private lateinit var f: File
    private lateinit var recycler: RecyclerView
    lateinit var optview: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        optview = findViewById(R.id.optview)
        try {
            realm = Realm.getDefaultInstance()
        } catch (e: Exception) {
            // With no Realm, saved progress is neither loaded nor written.
            noRealm = 1
        }
        context = this
        // The extra must be a File; ZipFile opens it at once and throws if it is not a readable
        // zip.
        f = intent.getSerializableExtra("dir") as File
        zipfile = ZipFile(f)
        recycler = findViewById(R.id.rv)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        recycler.layoutManager = layoutManager
        // The snap helper settles each swipe on a single page, and the scroll listener asks it
        // which page that is.
        val helper = PagerSnapHelper()
        helper.attachToRecyclerView(recycler)

        // Page candidates are the entries the CBZ thumbnail takes: files of 9000 to 10,000,000 bytes
        listFinal = zipfile.entries().toList().filter { !it.isDirectory && it.size in 9000..10000000 }.sortedBy { it.name }
        val listSizer = listFinal.size
        // On an empty list only the toast is shown; the activity stays open with zero pages.
        if (listFinal.isEmpty()) {
            Toast.makeText(context, "File is corrupt or unsupported", Toast.LENGTH_SHORT).show()
        }
        AdapterImages.visibility = 1
        recycler.adapter = Zip_Adpr(listSizer, context, optview)
        if (noRealm == 0) {
            val n = f.name
            // The lookup uses the bare file name, so archives with the same name in different
            // folders share one saved page.
            var d = realm.where(pgsave::class.java).equalTo("d", n).findFirst()
            if (d != null) {
                currPg = d.p
            } else {
                // The record is created on first opening because onDestroy only updates an
                // existing one; without it the page would never be saved.
                realm.executeTransaction {
                    d = realm.createObject(pgsave::class.java)
                    d?.d = n
                    d?.p = 0
                }
            }
        }

        recycler.setHasFixedSize(true)
        // Keeps one off-screen page view cached, which limits how many decoded bitmaps are held.
        recycler.setItemViewCacheSize(1)
        recycler.scrollToPosition(currPg)
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        val curr = findViewById<TextView>(R.id.curr)
        val pgCount = findViewById<TextView>(R.id.pgCount)
        pgCount.text = listSizer.toString()
        curr.text = (currPg).toString()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // onStopTrackingTouch gets only the bar, so the last progress is kept here.
            var progressState = 0
            override fun onProgressChanged(seekBar: SeekBar, progress1: Int, fromUser: Boolean) {
                progressState = progress1
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // With 3 pages, 50 % gives 150 / 100 = 1, the second page; 100 % would give 3, one
                // past the last index, hence the branch to listSizer - 1.
                seekPage = (listSizer * progressState) / 100
                if (progressState != 100) {
                    recycler.scrollToPosition(seekPage)
                } else {
                    recycler.scrollToPosition(listSizer - 1)
                }
            }
        })
        recycler.setOnScrollChangeListener { _, _, _, _, _ ->
            val manager = recycler.layoutManager
            // The cast needs a laid-out page for the helper to snap to.
            val currView = helper.findSnapView(manager) as View
            currPg = manager!!.getPosition(currView)
            // Page 1 of 3 gives 1 / 3 * 100 = 33.3, stored as 33; the counter shows the one-based
            // 2.
            seekBar.progress = (currPg * 1.000 / listSizer * 100).toInt()
            curr.text = (currPg + 1).toString()
        }
    }

    override fun onDestroy() {
        zipfile.close()
        // Extracted pages live only for this session and are removed on close.
        cacheDir.deleteRecursively()
        if (noRealm == 0) {
            // One transaction saves the page in pgsave and stamps rsave, which is keyed by
            // canonical path rather than by name and is created on the first close.
            realm.executeTransaction {
                val d = realm.where(pgsave::class.java).equalTo("d", f.name).findFirst()
                d?.d = f.name
                d?.p = currPg
                val e = realm.where(rsave::class.java).equalTo("name", f.canonicalPath).findFirst()
                if (e != null)
                    e.t = System.currentTimeMillis()
                else {
                    val r = realm.createObject(rsave::class.java)
                    r.name = f.canonicalPath
                    r.t = System.currentTimeMillis()
                }
            }
            // The instance is closed only when it was opened.
            realm.close()
        }
        super.onDestroy()
    }

    /**
     * Extracts the entry at position into the cache, decodes it off the main thread and sets it on
     * the holder's image.
     */
    inner class UnZipTask(val position: Int, val con: Context) : AsyncTask<Zip_Adpr.ViewHolder, Void, Bitmap>() {
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        private lateinit var holder: Zip_Adpr.ViewHolder

        override fun doInBackground(vararg params: Zip_Adpr.ViewHolder?): Bitmap {
            holder = params[0]!!
            val entry = listFinal[position]
            // Entry names can hold folders, which is why the parent folders are created first.
            val f = File(con.cacheDir, entry.name)
            // A name that escapes the cache directory through ".." gets the fallback image.
            val inCache = f.canonicalPath.startsWith(con.cacheDir.canonicalPath + File.separator)
            // A page already extracted in this session is decoded straight from the cache on a
            // later bind.
            if (inCache && !f.exists()) {
                try {
                    f.parentFile?.mkdirs()
                    zipfile.getInputStream(entry).use { input -> FileOutputStream(f).use { input.copyTo(it) } }
                } catch (ignored: Exception) {
                    // A partly written page is removed so that a later bind extracts it again.
                    f.delete()
                }
            }
            val bmOptions = BitmapFactory.Options()
            // This pass reads only the size; when it reads nothing, outWidth stays below 1500 and
            // the sample size is 1.
            bmOptions.inJustDecodeBounds = true
            if (inCache)
                BitmapFactory.decodeFile(f.canonicalPath, bmOptions)
            val options = BitmapFactory.Options()
            // pages narrower than 1500 keep full resolution, wider ones are halved
            options.inSampleSize = if (bmOptions.outWidth < 1500) 1 else 2
            // A page 2000 pixels wide is decoded 1000 wide, with its height halved too.
            val bmp = if (inCache) BitmapFactory.decodeFile(f.canonicalPath, options) else null
            // The rt drawable covers a path that escapes the cache, a failed extraction and data
            // that is no image.
            return bmp ?: BitmapFactory.decodeResource(con.resources, R.drawable.rt)
        }

        override fun onPostExecute(result: Bitmap) {
            // Runs on the main thread, where the holder's view may be changed.
            holder.imagePlace.setImageBitmap(result)
        }
    }
}
