/*
 * Lists comic archive files (.cbr, .cbz, .rar) in a RecyclerView from three sources: recently
 * opened entries stored in Realm, the public Downloads folder, or a storage folder being browsed.
 * Each show method refills the one shared arrayList and gives it to a new thumbLoading adapter.
 * opFile and opZipFile start the reader or ZipRd activity with the chosen File as the "dir" extra.
 * Storage permission gates setup: rview and the ad are prepared either in onCreate or after the
 * grant in onRequestPermissionsResult. browserDepth, held in the companion object, lets back walk
 * up through folders.
 */
package com.brivetra.cbrlite

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import io.realm.Realm
import io.realm.Sort

import java.io.File

class MainActivity : AppCompatActivity() {

    lateinit var rview: RecyclerView
    /**
     * One list is reused by every view; clearing it and attaching a new adapter each time means
     * the adapter holds only the current listing.
     */
    val arrayList: ArrayList<File> = ArrayList()
    /**
     * Opened in onCreate and closed in onDestroy, so queries work only between those two calls.
     */
    lateinit var rdb: Realm
    lateinit var mAdView: AdView
    /**
     * Set by showFolder and read by onBackPressed to find the parent folder.
     */
    lateinit var currentFolder: File
    private lateinit var title: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Realm must be initialised before getDefaultInstance is called.
        Realm.init(this)
        rdb = Realm.getDefaultInstance()
        title = findViewById(R.id.title)

        // Request code 3 here is the code onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 3)
        } else {
            // rview is only set once storage access is held, and showRecent() uses it, so it must be
            // set first.
            rview = findViewById(R.id.rview)
            rview.setHasFixedSize(true)
            rview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            showRecent()
            MobileAds.initialize(this) {}
            mAdView = findViewById(R.id.ad)
            val adRequest: AdRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        }
    }

    fun showRecent() {
        browserDepth = 0
        val now = System.currentTimeMillis()
        // only files opened within the last three days
        val cutoff = now - (3 * 24 * 60 * 60 * 1000)

        title.text = "Recent"

        // Takes entries whose t is after the cutoff, newest first; each entry's name is used as a
        // file path.
        val results = rdb.where(rsave::class.java).greaterThan("t", cutoff).sort("t", Sort.DESCENDING).findAll()
        arrayList.clear()
        for (result in results) {
            val file = File(result.name)
            // Saved paths may point to files that have since been deleted or made unreadable, so
            // those are dropped.
            if (file.exists() && file.canRead()) {
                arrayList.add(file)
            }
        }
        rview.adapter = thumbLoading(arrayList, this)
    }

    fun showDownloads() {
        browserDepth = 0
        title.text = "Downloads"

        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The match is case-sensitive, so ".CBZ" is not listed. listFiles returns null if the
        // folder can't be read, which is why ?. is used below.
        val filesArray = folder.listFiles { _, name ->
            name.endsWith(".cbr") || name.endsWith(".cbz") || name.endsWith(".rar")
        }

        arrayList.clear()
        filesArray?.forEach { arrayList.add(it) }

        if (arrayList.size > 1) {
            arrayList.sortByDescending { it.lastModified() }
        }

        rview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rview.adapter = thumbLoading(arrayList, this)
    }

    private lateinit var options: PopupWindow

    /**
     * options is assigned only here, so browser, sdBrowser, receV and dowJones, which all dismiss
     * it, need showOpt to have run first.
     */
    fun showOpt(view: View) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.options_menu, null)
        options = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        options.showAsDropDown(view)
    }

    fun browser(view: View) {
        browserDepth = 0
        val root = File("/storage/emulated/0")
        showFolder(root)
        options.dismiss()
    }

    fun sdBrowser(view: View) {
        browserDepth = 0
        val root = File("/storage")
        showFolder(root)
        options.dismiss()
    }

    fun showFolder(folder: File) {
        currentFolder = folder
        title.text = folder.name

        // At depth 0 the folder name is replaced by a fixed title.
        if (browserDepth == 0) {
            title.text = "Internal Storage"
        }

        // folders stay listed so the user can browse into them
        val listOfFiles = folder.listFiles { file ->
            file.isDirectory || file.name.endsWith(".cbr") || file.name.endsWith(".cbz") || file.name.endsWith(".rar")
        }

        arrayList.clear()
        listOfFiles?.forEach {
            if (it.canRead()) {
                arrayList.add(it)
            }
        }

        // Sorted by newest modification first, with folders and files mixed in one order.
        if (arrayList.size > 1) {
            arrayList.sortByDescending { it.lastModified() }
        }

        rview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rview.adapter = thumbLoading(arrayList, this)
    }

    fun receV(view: View) {
        showRecent()
        options.dismiss()
    }

    fun dowJones(view: View) {
        showDownloads()
        options.dismiss()
    }

    fun opFile(file: File) {
        val intent = Intent(this, reader::class.java)
        // java.io.File is Serializable, so it travels as a serializable extra.
        intent.putExtra("dir", file)
        startActivity(intent)
    }

    fun opZipFile(file: File) {
        val intent = Intent(this, ZipRd::class.java)
        intent.putExtra("dir", file)
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            3 -> {
                // Only the first result, READ_EXTERNAL_STORAGE, is checked; a denial finishes the
                // activity.
                if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    rview = findViewById(R.id.rview)
                    rview.setHasFixedSize(true)
                    val layoutManager = LinearLayoutManager(this)
                    layoutManager.orientation = LinearLayoutManager.VERTICAL
                    rview.layoutManager = layoutManager
                    // After a fresh grant the Downloads list is shown rather than Recent.
                    showDownloads()
                    MobileAds.initialize(this) {}
                    mAdView = findViewById(R.id.ad)
                    val adRequest: AdRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * While browserDepth is above 0, back reopens the parent of the folder last shown by
     * showFolder(), since currentFolder is set there.
     */
    override fun onBackPressed() {
        if (browserDepth != 0) {
            // For example, with currentFolder /storage/emulated/0/A and depth 1, back sets depth 0
            // and shows /storage/emulated/0 titled "Internal Storage".
            browserDepth--
            showFolder(currentFolder.parentFile)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        rdb.close()
        super.onDestroy()
    }

    companion object {
        /**
         * A static counter shared across instances and not kept in saved state; every top-level
         * view resets it to 0.
         */
        var browserDepth: Int = 0
    }
}
