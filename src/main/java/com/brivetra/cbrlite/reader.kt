/*
 * Shows the pages of a RAR archive as a horizontal, snapping list with one image per position, and
 * remembers where reading stopped. onCreate opens the archive named in the intent, filters and
 * sorts its entries into listFinal, and restores the saved page from Realm. It also links a seek
 * bar and a scroll listener so they keep each other and the page counter in step. UnrarTask
 * extracts one entry into the cache on a background thread and hands the decoded bitmap to a view
 * holder. onDestroy closes the archive, empties the cache and saves the page and an opened time.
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

import de.innosystec.unrar.Archive
import de.innosystec.unrar.NativeStorage
import de.innosystec.unrar.rarfile.FileHeader

import io.realm.Realm

import java.io.File
import java.io.FileOutputStream

class reader : AppCompatActivity() {
    /**
     * Zero-based index of the page in view; it is restored in onCreate, updated by scrolling and
     * saved in onDestroy.
     */
    private var currPg = 0
    var seekPage = 0
    lateinit var context: Context
    lateinit var listFinal: List<FileHeader>
    lateinit var realm: Realm
    /**
     * Set to 1 when the default Realm cannot be opened, and every read and write of saved state is
     * then skipped.
     */
    var noRealm = 0
    lateinit var archive: Archive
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
            noRealm = 1
        }
        context = this
        // The launching intent must carry a File under "dir". Its name keys the saved page and its
        // canonical path keys the recent record.
        f = intent.getSerializableExtra("dir") as File
        archive = Archive(NativeStorage(f))
        recycler = findViewById(R.id.rv)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        recycler.layoutManager = layoutManager
        val helper = PagerSnapHelper()
        helper.attachToRecyclerView(recycler)
        var listSizer: Int

        val list = archive.fileHeaders

        // Skip directories and entries too small or too large to be pages
        list.removeIf { fileHeader -> fileHeader.isDirectory || fileHeader.fullPackSize < 9000 || fileHeader.fullUnpackSize > 9000000 }
        if (list.size > 1) {
            list.sortBy { it.fileNameString }
        }
        listFinal = list

        listSizer = listFinal.size
        if (listFinal.isEmpty()) {
            Toast.makeText(context, "File is corrupt or unsupported", Toast.LENGTH_SHORT).show()
        }
        AdapterImages.visibility = 1
        recycler.adapter = AdapterImages(listSizer, context, optview)
        // Resumes at p of the pgsave record whose d equals the archive's file name; an archive
        // seen for the first time gets a record at page 0.
        if (noRealm == 0) {
            val n = f.name
            var d = realm.where(pgsave::class.java).equalTo("d", n).findFirst()
            if (d != null) {
                currPg = d.p
            } else {
                realm.executeTransaction {
                    d = realm.createObject(pgsave::class.java)
                    d?.d = n
                    d?.p = 0
                }
            }

        }

        recycler.setHasFixedSize(true)
        recycler.setItemViewCacheSize(1)
        recycler.scrollToPosition(currPg)
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        val curr = findViewById<TextView>(R.id.curr)
        val pgCount = findViewById<TextView>(R.id.pgCount)
        pgCount.text = listSizer.toString()
        curr.text = (currPg).toString()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var progressState = 0
            override fun onProgressChanged(seekBar: SeekBar, progress1: Int, fromUser: Boolean) {
                progressState = progress1
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Integer division maps percent to page: with 40 pages, progress 25 gives 10. At
                // 100 the formula gives 40, one past the last index, so that case scrolls to 39.
                seekPage = (listSizer * progressState) / 100
                if (progressState != 100) {
                    recycler.scrollToPosition(seekPage)
                } else {
                    recycler.scrollToPosition(listSizer - 1)
                }
            }
        })
        // Takes the snapped page from the layout and derives the bar and label from it: page 10 of
        // 40 gives 25.0, so progress is 25 and the label is 11.
        recycler.setOnScrollChangeListener { _, _, _, _, _ ->
            val manager = recycler.layoutManager
            val currView = helper.findSnapView(manager) as View
            val newLastPosition = manager!!.getPosition(currView)
            currPg = newLastPosition
            val d = newLastPosition * 1.000 / listSizer * 100
            seekBar.progress = d.toInt()
            curr.text = (currPg + 1).toString()
        }
    }

    override fun onDestroy() {
        // The cache is emptied here, so the next session extracts its pages again.
        archive.close()
        cacheDir.deleteRecursively()
        if (noRealm == 0) {
            // One transaction stores the current page and stamps the rsave record for the
            // canonical path with the time now, creating that record if it is absent.
            realm.executeTransaction {
                val d = realm.where(pgsave::class.java).equalTo("d", f.name).findFirst()
                d?.d = f.name
                d?.p = currPg
                val e = realm.where(rsave::class.java).equalTo("name", f.canonicalPath)
                    .findFirst()
                if (e != null)
                    e.t = System.currentTimeMillis()
                else {
                    val r = realm.createObject(rsave::class.java)
                    r.name = f.canonicalPath
                    r.t = System.currentTimeMillis()
                }
            }
            realm.close()
        }
        super.onDestroy()
    }


    /**
     * Handles one index of listFinal; the holder passed to execute receives the bitmap on the main
     * thread.
     */
    inner class UnrarTask(val position: Int) : AsyncTask<AdapterImages.ViewHolder, Void, Void>() {
        private lateinit var holder: AdapterImages.ViewHolder
        private lateinit var bmp: Bitmap
        override fun doInBackground(vararg params: AdapterImages.ViewHolder?): Void? {
            holder = params[0]!!
            val cacheDir = context.cacheDir
            val f = File(cacheDir, listFinal[position].fileNameString)
            // An entry name that resolves outside the cache, for example through parent-directory
            // segments, is neither written nor decoded.
            val inCache = f.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)
            // An already cached file is reused, so a page that extracted is not extracted again
            // this session.
            if (inCache && !f.exists()) {
                try {
                    FileOutputStream(f).use { archive.extractFile(listFinal[position], it) }
                } catch (ignored: Exception) {
                    // A partly written page is removed so that a later bind extracts it again.
                    f.delete()
                }
            }


            val options = BitmapFactory.Options()
            options.inSampleSize=2

            val bmOptions = BitmapFactory.Options()
            // Only the dimensions are read first. Pages under 1500 pixels wide decode at full size
            // and wider ones at half size; with no bounds read, outWidth stays 0.
            bmOptions.inJustDecodeBounds = true
            if (inCache)
                BitmapFactory.decodeFile(f.canonicalPath, bmOptions)
            if(bmOptions.outWidth<1500)
                options.inSampleSize=1
            var ros: Bitmap
            try {
                if (!inCache)
                    throw IllegalArgumentException(listFinal[position].fileNameString)
                ros = BitmapFactory.decodeFile(f.canonicalPath, options)
            } catch (s: Exception) {
                // A rejected name or a thrown decoding error shows the bundled rt drawable
                // instead.
                ros = BitmapFactory.decodeResource(applicationContext.resources, R.drawable.rt)
            }
            bmp = ros

            return null
        }

        override fun onPostExecute(result: Void?) {
            holder.imagePlace.setImageBitmap(bmp)
            super.onPostExecute(result)
        }
    }
}
