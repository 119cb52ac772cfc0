/*
 * Tests the file list screen through its visible rows: the storage request and its refusal, which
 * files Downloads shows and in what order, the menu, moving through folders with back, the row
 * pictures and which reader a tap opens. The last test binds one holder twice and runs the queued
 * tasks one at a time to show that a stale thumbnail result does not land.
 */
package com.brivetra.cbrlite

import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

class MainActivityTest : AppTest() {
    @Test
    fun `asks for storage, shows Downloads on allow and closes on deny or cancel`() {
        resource("pages.cbr", downloads.resolve("a.cbr"))
        val main = main()
        val request = shadowOf(main).lastRequestedPermission
        // Pinned because the refused activities below answer with request code 3.
        assertEquals(3, request.requestCode)
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", request.requestedPermissions[0])
        assertEquals("Downloads", title(main))
        assertEquals(listOf("a.cbr"), rows(main))

        // Two denials and an empty result array, which is what a cancelled request delivers, must
        // both finish the screen.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            refused.onRequestPermissionsResult(3, request.requestedPermissions, answer)
            assertTrue(refused.isFinishing)
        }
    }

    @Test
    fun `Downloads lists its cbr, cbz and rar files, newest first`() {
        val now = System.currentTimeMillis()
        // Times 10 s apart fix the order to new, mid, old.
        resource("pages.cbr", downloads.resolve("old.cbr")).setLastModified(now - 30000)
        zip(downloads.resolve("new.cbz"), mapOf("p1.png" to png(60, 80))).setLastModified(now)
        resource("pages.cbr", downloads.resolve("mid.rar")).setLastModified(now - 20000)
        // The text file, the upper-case suffix and the folder must all stay out of the Downloads
        // list.
        downloads.resolve("notes.txt").writeText("not a comic")
        downloads.resolve("LOUD.CBZ").writeText("the suffix match is case-sensitive")
        downloads.resolve("folder").mkdir()
        val main = main()
        assertEquals("Downloads", title(main))
        assertEquals(listOf("new.cbz", "mid.rar", "old.cbr"), rows(main))
    }

    @Test
    fun `the menu's four entries switch the list and close the menu`() {
        val main = main()
        // The menu button is the second child of the title's parent.
        val menu = (main.findViewById<View>(R.id.title).parent as ViewGroup).getChildAt(1)
        // Menu entries by index; only the two Internal Storage entries are checked by their root
        // path.
        val shown = listOf("Recent" to null, "Downloads" to null, "Internal Storage" to "/storage/emulated/0", "Internal Storage" to "/storage")
        shown.forEachIndexed { entry, (title, root) ->
            menu.performClick()
            val popup = shadowOf(app).latestPopupWindow
            assertTrue(popup.isShowing)
            (popup.contentView as ViewGroup).getChildAt(entry).performClick()
            assertEquals(title, title(main))
            if (root != null) assertEquals(root, main.currentFolder.path)
            assertFalse(popup.isShowing)
        }
    }

    @Test
    fun `a folder's row goes in and back goes up one level a tap, then leaves`() {
        val top = downloads.resolve("top")
        zip(File(top.resolve("Comics").apply { mkdirs() }, "x.cbz"), mapOf("p1.png" to png(60, 80)))
        // Dated 5 s ahead so it sorts above Comics, whose time is set when x.cbz is written into
        // it.
        resource("pages.cbr", top.resolve("a.cbr")).setLastModified(System.currentTimeMillis() + 5000)
        top.resolve("notes.txt").writeText("not a comic")
        val main = main()
        main.showFolder(top)
        settle()
        assertEquals("Internal Storage", title(main))
        assertEquals(listOf("a.cbr", "Comics"), rows(main))
        main.rview.getChildAt(1).performClick()
        settle()
        assertEquals("Comics", title(main))
        assertEquals(listOf("x.cbz"), rows(main))
        // The first back goes up from Comics; the second, at the folder shown first, closes the
        // screen.
        main.onBackPressed()
        settle()
        assertEquals("Internal Storage", title(main))
        assertEquals(listOf("a.cbr", "Comics"), rows(main))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun `rows show the first page, a folder or the rt picture, and a tap opens the archive's reader`() {
        val top = downloads.resolve("top").apply { mkdirs() }
        val now = System.currentTimeMillis()
        resource("pages.cbr", top.resolve("a.cbr")).setLastModified(now)
        // tiny.png is far under 9000 bytes and is not a page, so a.png comes first by name.
        zip(top.resolve("b.cbz"), mapOf("z.png" to png(72, 96), "a.png" to png(64, 96), "tiny.png" to png(8, 8))).setLastModified(now - 10000)
        top.resolve("bad.cbz").apply { writeText("not a zip") }.setLastModified(now - 20000)
        top.resolve("bad.cbr").apply { writeText("not a rar") }.setLastModified(now - 30000)
        // No page-sized entry, or one page that is no image
        zip(top.resolve("tiny.cbz"), mapOf("tiny.png" to png(8, 8))).setLastModified(now - 31000)
        // 9000 zero bytes pass the size filter but decode to nothing, so the row gets rt.
        zip(top.resolve("blank.cbz"), mapOf("p1.png" to ByteArray(9000))).setLastModified(now - 32000)
        // Downloads cut off where the page after the text entry begins (its header starts 32 bytes
        // before its name), and one byte into that page
        val cbr = AppTest::class.java.getResource("/pages.cbr")!!.readBytes()
        // ISO_8859_1 maps each byte to one char, so the index found is the byte offset.
        val page = String(cbr, Charsets.ISO_8859_1).indexOf("p02.png")
        top.resolve("text.cbr").apply { writeBytes(cbr.copyOf(page - 32)) }.setLastModified(now - 33000)
        top.resolve("cut.cbr").apply { writeBytes(cbr.copyOf(page + 8)) }.setLastModified(now - 34000)
        top.resolve("Comics").apply { mkdir() }.setLastModified(now - 40000)
        val main = main()
        main.showFolder(top)
        settle()
        assertEquals(listOf("a.cbr", "b.cbz", "bad.cbz", "bad.cbr", "tiny.cbz", "blank.cbz", "text.cbr", "cut.cbr", "Comics"), rows(main))
        val pictures = (0 until 9).map { (main.rview.getChildAt(it).findViewById<ImageView>(R.id.list_img).drawable as BitmapDrawable).bitmap }
        // The first pages by name, p01.png (80 wide) and a.png (64 wide), taken at an eighth
        assertEquals(listOf(10, 8), pictures.take(2).map { it.width })
        // The cbr thumbnail is kept in the files folder under a name-based UUID of the archive's
        // canonical path.
        assertTrue(File(app.filesDir, UUID.nameUUIDFromBytes(top.resolve("a.cbr").canonicalPath.toByteArray()).toString()).exists())
        // The six bad or pageless archives show rt, and the Comics folder shows the folder
        // picture.
        assertEquals(List(6) { R.drawable.rt } + R.drawable.folder, pictures.drop(2).map { shadowOf(it).createdFromResId })

        // A cbr row starts reader and a cbz row starts ZipRd, each with the File as "dir".
        for ((row, screen) in listOf(0 to reader::class.java, 1 to ZipRd::class.java)) {
            main.rview.getChildAt(row).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(top.resolve(rows(main)[row]), intent.getSerializableExtra("dir"))
        }
    }

    @Test
    fun `a row bound again before its thumbnail is ready shows only the archive it was bound to last`() {
        resource("pages.cbr", downloads.resolve("a.cbr"))
        zip(downloads.resolve("b.cbz"), mapOf("p1.png" to png(60, 80)))
        val main = main()
        val adapter = main.rview.adapter as thumbLoading
        // One holder bound to row 0 and then row 1, as the list does when it reuses a row.
        val holder = adapter.onCreateViewHolder(main.rview, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // Running only the first task shows that its late result leaves the name empty; settle
        // then runs the second, which sets row 1's name.
        tasks.runNext()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", holder.namehld.text.toString())
        settle()
        assertEquals(rows(main)[1], holder.namehld.text.toString())
    }
}
