/*
 * Shows a list of comic archives and folders as thumbnail rows in a RecyclerView, each with a
 * cover image and a name. Each bind tags the row view with its File and starts a background task
 * that finds the cover in one of three ways: a cached image in filesDir named by a UUID of the
 * file's path, the image entry with the lowest name inside a .cbz zip, or the rar entry with the
 * lowest name, which is extracted into that cache file. Folders get a folder drawable, and
 * failures get the rt placeholder. Back on the main thread, the task checks the tag, fills the row
 * and sets a click handler that calls MainActivity.
 */
package com.brivetra.cbrlite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.innosystec.unrar.Archive
import de.innosystec.unrar.NativeStorage

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class thumbLoading(private val listOfcBr: ArrayList<File>, val context: Context): RecyclerView.Adapter<thumbLoading.ViewHolder>() {
    /**
     * The count is read once when the adapter is built, so getItemCount reports the list's length
     * at that moment.
     */
    val size = listOfcBr.size
    override fun getItemCount(): Int {
        return size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.rvm, parent, false)
        view.clipToOutline = true
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        System.gc()
        // The tag records which file this holder now shows, so onPostExecute can tell a stale task
        // from a current one.
        holder.view.tag = listOfcBr[position]
        // Each bind starts a new task, and tasks from earlier binds of the same holder keep
        // running.
        thumbAsync(holder, context, listOfcBr[position]).execute()
    }
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }
    class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val imagePlace = view.findViewById<ImageView>(R.id.list_img)
        val namehld = view.findViewById<TextView>(R.id.list_name)
    }
    /**
     * doInBackground picks or decodes the bitmap off the main thread, and onPostExecute applies it
     * on the main thread after doInBackground returns.
     */
    class thumbAsync(val holder: ViewHolder, val context: Context, val file: File): AsyncTask<Void, Void, Void>() {
        /**
         * bmp is written in doInBackground and read in onPostExecute.
         */
        private lateinit var bmp: Bitmap
        private val options = BitmapFactory.Options()
        /**
         * With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth, which
         * is then used to choose inSampleSize.
         */
        private val testopt = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        private val CBR = ".cbr"
        private val CBZ = ".cbz"
        private val rar = ".rar"
        override fun doInBackground(vararg params: Void?): Void? {
            // cached thumbnail lives in filesDir under a name derived from the archive's full path
            val destination = context.filesDir.toString() + "/" + UUID.nameUUIDFromBytes(file.canonicalPath.toByteArray())
            if (File(destination).exists()) {
                // A wide image is shrunk more: 3000 px wide gives sample 16, about 187 px, while
                // 1200 px gives sample 8, 150 px.
                options.inSampleSize = 16
                BitmapFactory.decodeFile(destination, testopt)
                if (testopt.outWidth < 1500) {
                    options.inSampleSize = 8
                }
                // A cache file that is empty or not an image leaves outWidth at -1, which is below
                // 3, so the placeholder is used.
                if (testopt.outWidth < 3) {
                    bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                } else bmp = BitmapFactory.decodeFile(destination, options)
            } else if (file.exists()) {
                if (file.isDirectory) {
                    bmp = BitmapFactory.decodeResource(context.resources, R.drawable.folder)
                } else if (!(file.name.endsWith(CBR) || file.name.endsWith(rar))) {
                    if (file.name.endsWith(CBZ)) {
                        var zipfile: ZipFile
                        val list = ArrayList<String>()
                        try {
                            zipfile = ZipFile(file)
                        } catch (e: Exception) {
                            bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                            return null
                        }
                        zipfile.entries().iterator().forEach {
                            // Only file entries of 9,000 to 10,000,000 bytes, inclusive, are
                            // considered. An 8,000-byte entry is skipped, and an entry of unknown
                            // size (-1) never matches.
                            if (!it.isDirectory && it.size in 9000..10000000) {
                                list.add(it.name)
                            }
                        }
                        val len = list.size
                        if (len == 0) {
                            bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                            zipfile.close()
                            return null
                        }
                        // one bubble pass moves the alphabetically first name to the end
                        for (i in 0 until len - 1) {
                            if (list[i] < list[i + 1]) {
                                val temp = list[i]
                                list[i] = list[i + 1]
                                list[i + 1] = temp
                            }
                        }
                        // The zip path always uses sample 8 and writes nothing to the cache file,
                        // so each bind reads the archive again.
                        options.inSampleSize = 8
                        val zipstream = zipfile.getInputStream(ZipEntry(list[len - 1]))
                        try {
                            // A null result is turned into an exception so that undecodable data
                            // takes the same fallback as a thrown error.
                            bmp = BitmapFactory.decodeStream(zipstream, Rect(), options) ?: throw NullPointerException()
                        } catch (e: Exception) {
                            // A second pass leaves the second-lowest name at len-2. For example,
                            // [02, 01, 03] becomes [02, 03, 01] after the first pass and [03, 02,
                            // 01] after this one.
                            for (i in 0 until len - 1) {
                                if (list[i] < list[i + 1]) {
                                    val temp = list[i]
                                    list[i] = list[i + 1]
                                    list[i + 1] = temp
                                }
                            }
                            // With no second candidate, or a second page that fails too, the
                            // placeholder is shown.
                            val inpstrm = if (len > 1) zipfile.getInputStream(ZipEntry(list[len - 2])) else null
                            bmp = inpstrm?.let { BitmapFactory.decodeStream(it, Rect(), options) } ?: BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                            inpstrm?.close()
                        }
                        zipstream.close()
                        zipfile.close()
                    }
                } else {
                    val archive = Archive(NativeStorage(file))
                    val headers = archive.fileHeaders
                    // Directories, entries over 9,000,000 unpacked bytes and entries under 15,000
                    // bytes are dropped before a cover is chosen.
                    headers.removeIf { it.isDirectory || it.fullUnpackSize > 9000000 || it.unpSize < 15000 }
                    if (headers.isEmpty()) {
                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                        archive.close()
                        return null
                    }
                    if (headers.size > 1) headers.sortBy { it.fileNameString }

                    // After sorting, the first header has the lowest name and is used as the
                    // cover.
                    val header = headers[0]
                    // use closes the output stream before the file is read back. An extraction
                    // error is swallowed, so the decode below may find an empty or partial file.
                    FileOutputStream(destination).use { try { archive.extractFile(header, it) } catch (e: Exception) { } }
                    options.inSampleSize = 16
                    BitmapFactory.decodeFile(destination, testopt)
                    if (testopt.outWidth < 1500) {
                        options.inSampleSize = 8
                    }
                    try {
                        // The extracted file stays in filesDir, so later binds of the same archive
                        // take the cached branch.
                        bmp = BitmapFactory.decodeFile(destination, options)
                    } catch (e: Exception) {
                        val stream = FileOutputStream(destination)
                        // The fallback overwrites the cache file with the second header, or
                        // empties it when there is none, which shows the placeholder.
                        if (headers.size > 1) archive.extractFile(headers[1], stream)
                        stream.close()
                        // The retry measures the new file with fresh bounds options, because
                        // testopt still holds the first file's width.
                        options.inSampleSize = 16
                        val fallbackopt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeFile(destination, fallbackopt)
                        if (fallbackopt.outWidth < 1500) {
                            options.inSampleSize = 8
                        }
                        if (fallbackopt.outWidth < 3) {
                            bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
                            archive.close()
                            return null
                        }
                        bmp = BitmapFactory.decodeFile(destination, options)
                    } finally {
                        archive.close()
                    }
                }
            } else bmp = BitmapFactory.decodeResource(context.resources, R.drawable.rt)
            return null
        }
        override fun onPostExecute(result: Void?) {
            // A holder rebound to another file while this task ran is left to the newer task.
            if (holder.view.tag != file) return
            // The outline must also be clipped on the image itself, not only on the row view set
            // in onCreateViewHolder.
            holder.imagePlace.clipToOutline = true
            holder.imagePlace.setImageBitmap(bmp)
            holder.namehld.text = file.name
            // .cbr and .rar both open through opFile. .cbz uses opZipFile, and directories bump
            // browserDepth before navigating into them.
            if (file.name.endsWith(CBR)) {
                // Each handler casts context to MainActivity, so the adapter must be given that
                // activity as its context, or a click throws ClassCastException.
                holder.view.setOnClickListener {
                    (context as MainActivity).opFile(file)
                }
            } else if (file.name.endsWith(CBZ)) {
                holder.view.setOnClickListener {
                    (context as MainActivity).opZipFile(file)
                }
            } else if (file.isDirectory) {
                holder.view.setOnClickListener {
                    // The depth counter is raised before showFolder, so code that runs during the
                    // folder change already sees the new depth.
                    MainActivity.browserDepth++
                    (context as MainActivity).showFolder(file)
                }
            } else {
                // A file that matches none of these types gets no click handler in this method.
                if (file.name.endsWith(rar)) {
                    holder.view.setOnClickListener {
                        (context as MainActivity).opFile(file)
                    }
                }
            }
        }
    }
}
